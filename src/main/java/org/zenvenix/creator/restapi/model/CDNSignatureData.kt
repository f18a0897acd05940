/*
 * Payload of CDNSignatureResponse, pairing an application id with a signature and its expiry.
 */
package org.zenvenix.creator.restapi.model

import com.google.gson.annotations.SerializedName

/**
 * All properties default to null, so a missing key stays null.
 */
data class CDNSignatureData(
        @SerializedName("application_id")
        var applicationId: String? = null,

        @SerializedName("cdn_signature")
        var cdnSignature: String? = null,

        @SerializedName("cdn_signature_expiry")
        var cdnSignatureExpiry: Int? = null
)
