/*
 * Fetches upload information for a file type, then splits a local file into chunks of at most
 * 1,048,576 bytes and uploads them strictly one after another as multipart requests. uploadFile
 * reads the whole file first, wrapping each chunk in a cold Observable that sends nothing until
 * subscribed. uploadChunkAt subscribes to one chunk, and its completion calls advanceChunk, which
 * moves on to the next index until the index reaches the list size and onUploadComplete fires.
 * Both listeners are lateinit and must be set before results arrive.
 */
package org.zenvenix.creator.feature.ftpFileUpload

import GarroNia.OPEN_BRACE.CloudClient
import GarroNia.OPEN_BRACE.SdkUiHelper

import android.content.Context

import java.io.BufferedInputStream
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.io.UnsupportedEncodingException

import kotlin.jvm.internal.Ref

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody

import org.zenvenix.creator.restapi.model.FileUploadResponse
import org.zenvenix.creator.restapi.model.UploadInfo
import org.zenvenix.creator.restapi.model.VideoPathInfoResponse

import rx.Observable
import rx.Observer
import rx.SingleSubscriber
import rx.Subscriber
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

import timber.log.Timber

class UploadFileUtils(context: Context) {
    private val apiService: CloudClient = CloudClient.getInstance(context)
    private lateinit var mFileInformationListener: FileInformationListener
    private lateinit var mFileUploadListener: FileUploadListener

    /**
     * Wraps the upload of a single chunk in an Observable.
     */
    private fun uploadChunk(blockContents: ByteArray, fileId: String, mime: String): Observable<FileUploadResponse> {
        // The request runs only when this Observable is subscribed, so building the list in
        // uploadFile sends nothing yet.
        return Observable.create<FileUploadResponse> { subscriber ->
            performUpload(
                mime, blockContents, this@UploadFileUtils, fileId, subscriber
            )
        }.doOnError { error ->
            wrapUploadError(
                error
            )
        }
    }
    /**
     * Returns a new UploadLogObserver on every read.
     */
    private val createUploadObserver: Observer<ArrayList<String>>
        get() = UploadLogObserver()

    interface FileUploadListener {
        fun onUploadComplete()
        fun onUploadError(error: String?)
    }

    fun setFileUploadListener(fileUploadListener: FileUploadListener) {
        this.mFileUploadListener = fileUploadListener
    }

    fun setFileInformationListener(fileInformationListener: FileInformationListener) {
        this.mFileInformationListener = fileInformationListener
    }

    /**
     * Requests the upload information for a file of the given type.
     */
    fun requestFileInformation(fileType: String, mime: String, organizationID: String) {
        //Rx REQUEST IMPLEMENTATION TO GET UPLOAD INFORMATION FROM SERVER
        apiService.getVideoInformation(
            fileType,
            mime,
            organizationID
        )
            ?.subscribeOn(Schedulers.newThread())
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe(object : SingleSubscriber<VideoPathInfoResponse>() {
                override fun onSuccess(response: VideoPathInfoResponse?) {
                    val data = response?.data
                    // Upload info is delivered only when both the response and its data are
                    // present; otherwise the first message, or null, goes to onFileInfoError.
                    if (response != null && data != null) {
                        // A null error flag counts as success here, because only an explicit true
                        // is treated as an error.
                        if (response.error != true) {
                            mFileInformationListener.onUploadInfoReceived(data.uploadUrlInfo)
                        } else {
                            mFileInformationListener.onFileInfoError(response.message?.get(0))
                        }
                    } else mFileInformationListener.onFileInfoError(response?.message?.get(0))
                }

                override fun onError(error: Throwable?) {
                    if (SdkUiHelper.debugLogging) {
                        Timber.e("executeFileInfoAPI failed %s", error?.message)
                    }
                    // The listener receives null, so no error text reaches it; the message is
                    // logged only when debugLogging is on.
                    mFileInformationListener.onFileInfoError(null)
                }
            })
    }

    fun uploadFile(srcFile: String, fileId: String, mime: String) {
        var bis: BufferedInputStream?
        var buffer: ByteArray
        // Chunk limit of 1 MiB; for example, a 2,621,440-byte file gives chunks of 1,048,576,
        // 1,048,576 and 524,288 bytes.
        val buffer_size = 1048576

        val chunkRequests = ArrayList<Observable<FileUploadResponse>>()
        var index = 0
        try {
            bis = BufferedInputStream(FileInputStream(srcFile))
            var size = bis.available()
            while (bis.available() > 0) {
                // Sized to the smaller of the limit and available(), so the last chunk holds only
                // the remaining bytes.
                buffer = ByteArray(if (bis.available() > buffer_size) buffer_size else bis.available())
                size = bis.read(buffer, 0, buffer.size)
                index++
                if (SdkUiHelper.debugLogging) {
                    Timber.e("%s", index.toString())
                }
                // Each chunk gets its own new array, so deferred uploads never share a buffer that
                // later reads overwrite.
                chunkRequests.add(uploadChunk(buffer, fileId, mime))
            }
            // Uploading starts only after every chunk has been read, so the whole file sits in
            // memory at once.
            startUploads(chunkRequests)
        } catch (e: FileNotFoundException) {
            if (SdkUiHelper.debugLogging) {
                Timber.e("Exception caught while preparing chunks ==>> %s", e.message)
            }
            // Errors from opening or reading the file go to the upload listener with the exception
            // message.
            mFileUploadListener.onUploadError(e.message)
        } catch (e: UnsupportedEncodingException) {
            if (SdkUiHelper.debugLogging) {
                Timber.e("Exception caught while preparing chunks ==>> %s", e.message)
            }
            mFileUploadListener.onUploadError(e.message)
        } catch (e: IOException) {
            if (SdkUiHelper.debugLogging) {
                Timber.e("Exception caught while preparing chunks ==>> %s", e.message)
            }
            mFileUploadListener.onUploadError(e.message)
        }
    }

    private fun startUploads(chunkRequests: ArrayList<Observable<FileUploadResponse>>) {
        // The chain always begins at the first chunk.
        uploadChunkAt(chunkRequests, 0)
    }

    /**
     * Uploads the chunk at the given index; the following chunks are uploaded in turn
     * after it completes.
     */
    private fun uploadChunkAt(
        list: ArrayList<Observable<FileUploadResponse>>,
        element: Int
    ) {
        // The index is boxed in a Ref.IntRef so advanceChunk can increment it and pass it back in.
        val requestCount = Ref.IntRef()
        requestCount.element = element

        // An empty list completes at once; a zero-length file produces no chunks, so
        // onUploadComplete fires immediately.
        if (element < list.size) {
            // The next chunk is started only from this chunk's completion, which keeps the order;
            // an error stops the chain because doOnCompleted never runs.
            list[requestCount.element].doOnCompleted { advanceChunk(requestCount, list, this) }
                .doOnError { e -> notifyRequestError(this, e) }
                .subscribe({ }, { })
        } else {
            Timber.e("Request Completed")
            mFileUploadListener.onUploadComplete()
        }
    }

    interface FileInformationListener {
        fun onUploadInfoReceived(uploadInfo: UploadInfo?)
        fun onFileInfoError(error: String?)
    }

    /**
     * Logs completion, and logs errors only when debugLogging is on; onNext ignores its list.
     */
    private class UploadLogObserver : Observer<ArrayList<String>> {
        override fun onCompleted() {
            Timber.e("Final Upload Success")
        }

        override fun onError(e: Throwable) {
            if (SdkUiHelper.debugLogging) {
                Timber.d("onError : " + e.message)
            }
        }

        override fun onNext(response: ArrayList<String>) {
        }

    }

    companion object {
        private fun performUpload(
            mime: String,
            blockContents: ByteArray,
            utils: UploadFileUtils,
            fileId: String,
            subscriber: Subscriber<in FileUploadResponse?>
        ) {
            // The chunk is sent under the caller's MIME type as form field "content" with file
            // name "file".
            val body =
                RequestBody.create(mime.toMediaTypeOrNull(), blockContents)
            val filePart = MultipartBody.Part.createFormData(
                "content",
                "file",
                body
            )

            utils.apiService.uploadFile(
                fileId,
                filePart
            )
                ?.subscribeOn(Schedulers.newThread())
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribe(object : SingleSubscriber<FileUploadResponse?>() {
                    override fun onSuccess(response: FileUploadResponse?) {
                        // onNext followed by onCompleted ends the wrapping Observable after one
                        // response, whatever its code, and this completion is what lets
                        // uploadChunkAt advance.
                        subscriber.onNext(response)
                        subscriber.onCompleted()
                        Timber.e("File Upload response " + response?.message + "  Code " + response?.code)
                    }

                    override fun onError(error: Throwable?) {
                        if (SdkUiHelper.debugLogging) {
                            Timber.e("executeFileInfoAPI failed %s", error?.message)
                        }
                        // Only the message is carried over, so the original exception type and
                        // stack are dropped.
                        subscriber.onError(Throwable(error?.message))

                        // The listener also hears about this failure with null, in addition to the
                        // "Request Error" call that comes through notifyRequestError.
                        utils.mFileUploadListener.onUploadError(null)
                    }
                })
        }

        private fun wrapUploadError(e: Throwable) {
            Observable.error<Any>(IllegalStateException("executeUploadVideoAPI failed", e))
        }

        /**
         * Moves on to the next chunk once the current one has completed.
         */
        private fun advanceChunk(
            requestCount: Ref.IntRef,
            list: ArrayList<Observable<FileUploadResponse>>,
            utils: UploadFileUtils
        ) {
            // With three chunks, completions move the index from 0 to 1 to 2 to 3; at 3 the index
            // equals the list size, so uploadChunkAt reports completion.
            requestCount.element++
            Timber.e("index--- " + requestCount.element + "  list size - " + list.size)
            utils.uploadChunkAt(list, requestCount.element)
        }

        private fun notifyRequestError(utils: UploadFileUtils, e: Throwable) {
            // Forwards the error message with the prefix "Request Error ".
            utils.mFileUploadListener.onUploadError("Request Error " + e.message)
        }

    }
}
