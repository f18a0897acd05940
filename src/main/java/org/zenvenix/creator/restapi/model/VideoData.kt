/*
 * Wraps the upload_url object as an UploadInfo.
 */
package org.zenvenix.creator.restapi.model

import com.google.gson.annotations.SerializedName

class VideoData {
    @SerializedName("upload_url")
    var uploadUrlInfo: UploadInfo? = null
}
