/*
 * Carries playback source, template path, creation screen width and token, all nullable strings
 * mapped from same-named JSON keys.
 */
package org.zenvenix.creator.restapi.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

/**
 * Serializable lets instances be stored through Java object serialization.
 */
class CVStageObject : Serializable {
    @SerializedName("playbackSource")
    var playbackSource: String? = null

    @SerializedName("templatePath")
    var templatePath: String? = null

    @SerializedName("creationScreenWidth")
    var creationScreenWidth: String? = null

    @SerializedName("token")
    var token: String? = null

}
