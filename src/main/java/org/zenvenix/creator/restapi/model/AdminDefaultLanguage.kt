/*
 * Gson model for the default language: language, voice and name. Each stays null when absent.
 */
package org.zenvenix.creator.restapi.model

import com.google.gson.annotations.SerializedName

class AdminDefaultLanguage {
    @SerializedName("language")
    var language: String? = null

    @SerializedName("voice")
    var voice: String? = null

    @SerializedName("name")
    var name: String? = null
}
