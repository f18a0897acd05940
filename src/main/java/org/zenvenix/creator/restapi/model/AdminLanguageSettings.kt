/*
 * Gson reads the default key and translations, which is keyed by its field name.
 */
package org.zenvenix.creator.restapi.model

import com.google.gson.annotations.SerializedName

data class AdminLanguageSettings(
    @SerializedName("default")
    var default: AdminDefaultLanguage? = null,
    var translations: List<Translations> = ArrayList()
)
