/*
 * Envelope for a signature request: error flag, code, messages, a CDNSignatureData payload and
 * processing time.
 */
package org.zenvenix.creator.restapi.model

import com.google.gson.annotations.SerializedName

/**
 * Unlike ApplicationResponse, every field is nullable, so an absent error or code reads as null
 * rather than false or zero.
 */
data class CDNSignatureResponse(
        @SerializedName("error")
        var error: Boolean? = null,

        @SerializedName("code")
        var code: Int? = null,

        @SerializedName("message")
        var message: List<String>? = null,

        @SerializedName("data")
        var data: CDNSignatureData? = null,

        @SerializedName("process_time")
        var processTime: Double? = null
)
