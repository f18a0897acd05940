/*
 * Maps the Gson keys language, name and voice, and toString shows the name.
 */
package org.zenvenix.creator.restapi.model

import com.google.gson.annotations.SerializedName

class Translations {
    @SerializedName("language")
    var language: String? = null

    @SerializedName("name")
    var name: String? = null

    @SerializedName("voice")
    var voice: String? = null


    /**
     * Returns name, and throws NullPointerException while name is still null.
     */
    override fun toString(): String {
        return name!!
    }

}
