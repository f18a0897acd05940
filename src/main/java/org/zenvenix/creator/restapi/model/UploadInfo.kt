/*
 * Maps Gson upload details and builds two URLs from them by concatenation.
 */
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

    /**
     * Appends signature right after the file name: blobUri "B", fileName "f" and signature "S"
     * give "B/fS". Any null part prints as "null".
     */
    val signedUrl: String
        get() {
            return "$blobUri/$fileName$signature"
        }

    /**
     * Builds the same path without the signature, so the values above give "B/f".
     */
    val fileUrl: String
        get() {
            return "$blobUri/$fileName"
        }
}
