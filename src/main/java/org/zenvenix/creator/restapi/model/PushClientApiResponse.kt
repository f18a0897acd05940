/*
 * Gson maps the status, message payload and error fields of a push-client response.
 */
package org.zenvenix.creator.restapi.model

import com.google.gson.annotations.SerializedName

class PushClientApiResponse {
    @SerializedName("status")
    var status: String? = null

    @SerializedName("data")
    var data: PushClientApiData? = null

    /**
     * Typed as Any, so Gson builds maps, lists, strings or Doubles from whatever JSON arrives.
     */
    @SerializedName("error")
    var error: Any? = null

    @SerializedName("errorCode")
    var errorCode: Int? = null
}
