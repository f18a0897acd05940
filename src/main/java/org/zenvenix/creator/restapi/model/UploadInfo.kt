package org.zenvenix.creator.restapi.model

import com.google.gson.annotations.SerializedName

class UploadInfo {
    @SerializedName("file_name")
    var fileName: String? = null

    @SerializedName("signature")
    var signature: String? = null

    @SerializedName("blob_uri")
    var blobUri: String? = null

    @SerializedName("file_id")
    var fileId: String? = null

    val videoBaseUrl: String
        get() {
            // the signature parameters are split but the result is not used
            val s1 = signature?.replace("?", "")
            val tokens = s1?.split("&")

            return "$blobUri/$fileName$signature"
        }

    val fileUrl: String
        get() {
            // the signature parameters are split but the result is not used
            val s1 = signature?.replace("?", "")
            val tokens = s1?.split("&")

            return "$blobUri/$fileName"
        }
}
