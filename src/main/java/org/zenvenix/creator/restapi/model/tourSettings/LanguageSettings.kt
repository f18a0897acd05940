/*
 * Pairs a nullable language with a nullable voice, serialized by Gson under matching keys.
 */
package org.zenvenix.creator.restapi.model.tourSettings

import com.google.gson.annotations.SerializedName

class LanguageSettings {
    @SerializedName("language")
    var language: String? = null

    @SerializedName("voice")
    var voice: String? = null

    /**
     * Both arguments default to null, so this also works as a no-argument constructor.
     */
    constructor(language: String? = null, voice: String? = null) {
        this.language = language
        this.voice = voice
    }
}
