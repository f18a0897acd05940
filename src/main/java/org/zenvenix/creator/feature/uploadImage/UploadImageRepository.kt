/*
 * Runs image uploads through the cloud client, subscribing on a new thread and delivering results
 * on the Android main thread. Results go to one StepImageUploadListener set beforehand, and
 * callbacks are silently dropped while none is set. Only the most recent subscription is kept, so
 * unsubscribe can cancel just the latest upload. createImageUploadSingle returns the client's
 * Single without subscribing, for callers that run it themselves.
 */
package org.zenvenix.creator.feature.uploadImage

import GarroNia.OPEN_BRACE.CloudClient
import GarroNia.OPEN_BRACE.StepImageUploadListener
import android.content.Context
import okhttp3.RequestBody
import org.zenvenix.creator.restapi.model.Base64ImageRequest
import org.zenvenix.creator.restapi.model.ImageResponseData
import rx.Single
import rx.SingleSubscriber
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class UploadImageRepository(context: Context) {

    private lateinit var mSubscription: Subscription
    private val apiService = CloudClient.getInstance(context)
    private lateinit var uploadImageResponseInterface: StepImageUploadListener

    fun setUploadImageListener(stepListResponseInterface: StepImageUploadListener) {
        uploadImageResponseInterface = stepListResponseInterface
    }

    fun uploadImage(
        requestBody: RequestBody,
        imageType: String,
        organizationId: String? = null
    ) {
        // A null organizationId is passed through to the client unchanged.
        val single = apiService.uploadImage(requestBody,organizationId)
        // The trailing !! throws a NullPointerException if the client returns no Single, so no
        // subscription is stored.
        mSubscription = single?.subscribeOn(Schedulers.newThread())
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe(object : SingleSubscriber<ImageResponseData>() {
                override fun onSuccess(responseData: ImageResponseData?) {

                    // Reflection on the lateinit property avoids an
                    // UninitializedPropertyAccessException when no listener has been set.
                    if (this@UploadImageRepository::uploadImageResponseInterface.isInitialized) {
                        if (responseData != null && !responseData.error) {
                             // The caller's imageType is stamped onto the returned data before it
                             // is handed to the listener. A successful response with null data
                             // notifies nobody.
                             responseData.data?.imageType=imageType
                            responseData.data?.let {
                                uploadImageResponseInterface.onImageUploaded(it)
                            }

                        } else
                            responseData?.message?.get(0).toString()
                                ?.let { uploadImageResponseInterface.onImageUploadError(it) }
                    }
                }

                // On transport or parsing failure, the exception's message, which may be null, is
                // reported as the error.
                override fun onError(error: Throwable?) {
                    if (this@UploadImageRepository::uploadImageResponseInterface.isInitialized) {
                        uploadImageResponseInterface.onImageUploadError(error?.message)
                    }
                }
            })!!
    }
    /**
     * Same flow as uploadImage, but it sends a Base64ImageRequest and no organization id. It also
     * replaces the stored subscription.
     */
    fun uploadBase64Image(
        base64ImageRequest: Base64ImageRequest,
        imageType: String,
    ) {
        val single = apiService.uploadBase64Image(base64ImageRequest)
        mSubscription = single?.subscribeOn(Schedulers.newThread())
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe(object : SingleSubscriber<ImageResponseData>() {
                // When responseData itself is null, the error branch calls toString on null, so
                // the listener receives the text "null".
                override fun onSuccess(responseData: ImageResponseData?) {

                    if (this@UploadImageRepository::uploadImageResponseInterface.isInitialized) {
                        if (responseData != null && !responseData.error) {
                            responseData.data?.imageType=imageType
                            responseData.data?.let {
                                uploadImageResponseInterface.onImageUploaded(it)
                            }

                        } else
                            responseData?.message?.get(0).toString()
                                ?.let { uploadImageResponseInterface.onImageUploadError(it) }
                    }
                }

                override fun onError(error: Throwable?) {
                    if (this@UploadImageRepository::uploadImageResponseInterface.isInitialized) {
                        uploadImageResponseInterface.onImageUploadError(error?.message)
                    }
                }
            })!!
    }

    /**
     * Nothing is subscribed or stored here: no threading is applied, the listener is not notified,
     * and unsubscribe cannot cancel the result.
     */
    fun createImageUploadSingle(
        requestBody: RequestBody,
        imageType: String,
        organizationId: String? = null
    ): Single<ImageResponseData>? {
        return apiService.uploadImage(
            requestBody,
            organizationId
        )
    }


    /**
     * This is a no-op before any upload has started or once the last subscription has already
     * ended.
     */
    fun unsubscribe() {
        if (this::mSubscription.isInitialized) {
            if (!mSubscription.isUnsubscribed) {
                mSubscription.unsubscribe()
            }
        }
    }
}
