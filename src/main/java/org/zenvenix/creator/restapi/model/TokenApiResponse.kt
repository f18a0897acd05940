/*
 * Wraps a token call's reply: error flag, code, messages and the token pair in data.
 */
package org.zenvenix.creator.restapi.model

import com.google.gson.annotations.SerializedName

/**
 * Token Call API Response.
 */
class TokenApiResponse {
    @SerializedName(value = "error")
    var error = false

    @SerializedName(value = "code")
    var code = 0


    var message: Array<String>? = null


    var data: TokenApiData? = null
}
