/*
 * Gson maps the status, client-id payload and error fields of a registration response.
 */
package org.zenvenix.creator.restapi.model

import com.google.gson.annotations.SerializedName

class RegisterClientApiResponse {
    @SerializedName("status")
    var status: String? = null

    @SerializedName("data")
    var data: RegisterClientApiData? = null

    /**
     * Typed as Any, so Gson builds maps, lists, strings or Doubles from whatever JSON arrives.
     */
    @SerializedName("error")
    var error: Any? = null

    @SerializedName("errorCode")
    var errorCode: Int? = null
}
