/*
 * Sends a publish request for one category off the main thread and reports the outcome on the main
 * thread to a listener set beforehand. The position and category passed in are handed back
 * unchanged on success, so the caller can match the reply to the item it came from.
 */
package org.zenvenix.creator.feature.categorylist

import GarroNia.OPEN_BRACE.CategorySelectionListener
import GarroNia.OPEN_BRACE.CloudClient

import android.content.Context

import org.zenvenix.creator.restapi.model.CategoryData
import org.zenvenix.creator.restapi.model.PublishCategoryApiResponse
import org.zenvenix.creator.restapi.model.PublishCategoryBody

import rx.SingleSubscriber
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class CategoryPublishRepository(context: Context) {
    private val apiService = GarroNia.OPEN_BRACE.CloudClient.getInstance(context)
    /**
     * This must be set through setResponseListener before a publish reply arrives, because reading
     * an unset lateinit property throws.
     */
    private lateinit var categoryPublishResponseInterface: CategorySelectionListener

    fun setResponseListener(mCategoryPublishResponseInterface: CategorySelectionListener) {
        categoryPublishResponseInterface = mCategoryPublishResponseInterface
    }

    fun publishCategory(position: Int, categoryData: CategoryData, publishCategoryBody: PublishCategoryBody) {
        apiService.publishCategory(publishCategoryBody)?.subscribeOn(Schedulers.newThread())
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe(object : SingleSubscriber<PublishCategoryApiResponse>() {
                override fun onSuccess(response: PublishCategoryApiResponse?) {
                    // Success needs a non-null body whose error is exactly false, so a null error
                    // flag also takes the failure path.
                    if (response != null && response.error == false) {
                        categoryPublishResponseInterface.onCategoryPublished(response, position, categoryData)
                    } else {
                        categoryPublishResponseInterface.onError(response?.message?.get(0).toString())
                    }
                }

                override fun onError(error: Throwable?) {
                    categoryPublishResponseInterface.onError(error?.stackTraceToString())
                }

            })
    }
}
