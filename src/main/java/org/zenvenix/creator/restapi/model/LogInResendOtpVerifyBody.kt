/*
 * Request body holding an email and a token, both nullable, under matching JSON keys.
 */
package org.zenvenix.creator.restapi.model

import com.google.gson.annotations.SerializedName

class LogInResendOtpVerifyBody {
    @SerializedName("email")
    var email : String? = null

    @SerializedName("token")
    var token : String? = null
}
