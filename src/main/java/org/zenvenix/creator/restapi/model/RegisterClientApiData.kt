/*
 * Holds the app_client_id value Gson reads from a registration response.
 */
package org.zenvenix.creator.restapi.model

import com.google.gson.annotations.SerializedName

class RegisterClientApiData {
    @SerializedName("app_client_id")
    var appClientId: String? = null
}
