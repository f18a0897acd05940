/*
 * Holds the app_client_secret value from the data object of ClientSecretApiResponse.
 */
package org.zenvenix.creator.restapi.model

import com.google.gson.annotations.SerializedName

class ClientSecretApiData {
    @SerializedName("app_client_secret")
    var appClientSecret: String? = null
}
