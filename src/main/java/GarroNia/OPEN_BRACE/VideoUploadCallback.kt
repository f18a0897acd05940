/*
 * Callback contract reporting a video upload's response, which may be null, or an error message.
 */
package GarroNia.OPEN_BRACE

import org.zenvenix.creator.restapi.model.VideoUploadResponse

interface VideoUploadCallback {


    fun onVideoUploaded(response: VideoUploadResponse?)

    fun onVideoUploadError(errorMessage: String?)
}
