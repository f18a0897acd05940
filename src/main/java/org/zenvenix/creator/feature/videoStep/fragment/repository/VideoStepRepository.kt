/*
 * Fetches upload-location info, uploads a video and downloads a video through the cloud client.
 * Each call subscribes on a new thread and delivers results on the main thread to one of three
 * lateinit listeners. The callbacks do not check whether their listener is initialized, so a
 * result arriving before the matching setter has been called throws
 * UninitializedPropertyAccessException. Subscriptions are not kept, so none of these calls can be
 * cancelled from here.
 */
package org.zenvenix.creator.feature.videoStep.fragment.repository

import GarroNia.OPEN_BRACE.CloudClient
import GarroNia.OPEN_BRACE.RefreshListener
import GarroNia.OPEN_BRACE.SdkUiHelper
import GarroNia.OPEN_BRACE.UploadCallback
import GarroNia.OPEN_BRACE.VideoUploadCallback
import android.content.Context
import okhttp3.RequestBody
import okhttp3.ResponseBody
import org.zenvenix.creator.restapi.model.VideoPathInfoResponse
import org.zenvenix.creator.restapi.model.VideoUploadResponse
import rx.SingleSubscriber
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import timber.log.Timber

class VideoStepRepository(context: Context) {

    private val apiService = CloudClient.getInstance(context)
    private lateinit var mVideoInformationListener: UploadCallback
    private lateinit var mVideoUploadListener: VideoUploadCallback
    private lateinit var mVideoDownloadListener: RefreshListener

    fun setVideoInformationListener(listener: UploadCallback) {
        mVideoInformationListener = listener
    }

    fun setVideoUploadListener(videoUploadListener: VideoUploadCallback) {
        mVideoUploadListener = videoUploadListener
    }

    fun setVideoDownloadListener(videoDownloadListener: RefreshListener) {
        mVideoDownloadListener = videoDownloadListener
    }

     fun fetchVideoInfo(fileType: String, mime: String, organizationID: String) {
        val single =
            apiService.getVideoInformation(fileType, mime, organizationID)
        single?.subscribeOn(Schedulers.newThread())?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe(object : SingleSubscriber<VideoPathInfoResponse>() {
                // uploadUrlInfo is passed on only when both the response and its data are present
                // and error is not true; a null error counts as success. Otherwise onUploadPath
                // receives the first server message.
                override fun onSuccess(s: VideoPathInfoResponse?) {
                    val informationResponseResponseData = s?.data
                    if (s != null && informationResponseResponseData != null) {
                        if (s.error != true) {
                            mVideoInformationListener.onUploadInfo(
                                informationResponseResponseData.uploadUrlInfo
                            )
                        } else
                            mVideoInformationListener.onUploadPath(s.message?.get(0))
                    } else mVideoInformationListener.onUploadPath(s?.message?.get(0))
                }

                override fun onError(e: Throwable?) {
                    if (SdkUiHelper.debugLogging) Timber.e("executeVideoInfoAPI failed %s",
                        e?.message
                    )
                    // Passing null to onUploadPath signals a failure that carries no server
                    // message.
                    mVideoInformationListener.onUploadPath(null)
                }
            })
    }

     fun uploadVideo(url: String, requestBody: RequestBody, isChunked: Boolean) {
         val single = apiService.uploadVideo(url, requestBody, isChunked)
        single?.subscribeOn(Schedulers.newThread())?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe(object : SingleSubscriber<VideoUploadResponse>() {
                override fun onSuccess(s: VideoUploadResponse?) {
                    val status = s?.status
                    if (s != null && status != null) {
                        // Only the exact status string "201" counts as success; a status of "200"
                        // is reported as "Video Upload failed 200".
                        if (status == "201")
                            mVideoUploadListener.onVideoUploaded(s)
                        else mVideoUploadListener.onVideoUploadError("Video Upload failed ${s.status}")
                    } else mVideoUploadListener.onVideoUploadError(s?.message?.get(0))
                }

                // Network or parsing failures are passed on as the exception message, which may be
                // null.
                override fun onError(e: Throwable?) {
                    mVideoUploadListener.onVideoUploadError(e?.message)
                }
            })
    }

    fun downloadVideo(context: Context, fileUrl: String) {
        val single = apiService.downloadVideo(fileUrl)
        single?.subscribeOn(Schedulers.newThread())?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe(object : SingleSubscriber<ResponseBody>() {
                override fun onSuccess(s: ResponseBody?) {
                    if (s != null) {
                        // The caller's context is captured for saving the body, and the path that
                        // SdkUiHelper returns is passed to onTitleChanged.
                        val savedPath = SdkUiHelper.saveVideoToStorage(context, s)
                        mVideoDownloadListener.onTitleChanged(savedPath)
                    } else mVideoDownloadListener.onRefresh()
                }

                override fun onError(e: Throwable?) {
                    if (SdkUiHelper.debugLogging) Timber.e("executeDownloadVideo failed %s",
                        e?.message
                    )
                    // onRefresh is the single failure signal, used both for a null body and for an
                    // error.
                    mVideoDownloadListener.onRefresh()
                }
            })
    }
}
