/*
 * Request body holding a code and a token, both nullable, under matching JSON keys.
 */
package org.zenvenix.creator.restapi.model

import com.google.gson.annotations.SerializedName

class LogInOtpVerifyBody {
    @SerializedName("code")
    var code : String? = null

    @SerializedName("token")
    var token : String? = null
}
