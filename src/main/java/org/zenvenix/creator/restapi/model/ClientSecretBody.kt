/*
 * Request body carrying the app client id, serialized by Gson under the JSON key app_client_id.
 */
package org.zenvenix.creator.restapi.model

import com.google.gson.annotations.SerializedName

class ClientSecretBody {
    @SerializedName("app_client_id")
    var appClientId: String? = null
}
