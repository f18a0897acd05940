/*
 * Admin settings from JSON. The maintenance flag is a string keyed by its field name.
 */
package org.zenvenix.creator.restapi.model

import com.google.gson.annotations.SerializedName

class AdminSettings {
    @SerializedName("language_settings")
    var languageSettings: AdminLanguageSettings? = null

    var maintenance_mode: String = "0"
    /**
     * Only the exact string 1 counts as on. The default 0, an empty string or any other value
     * means off.
     */
    fun isMaintenanceModeEnable(): Boolean {
        return maintenance_mode == "1"
    }
}
