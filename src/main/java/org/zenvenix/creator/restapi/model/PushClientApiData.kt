/*
 * Gson-mapped payload carrying the optional message string from a push-client call.
 */
package org.zenvenix.creator.restapi.model

import com.google.gson.annotations.SerializedName

class PushClientApiData {
    @SerializedName("message")
    var message: String? = null
}
