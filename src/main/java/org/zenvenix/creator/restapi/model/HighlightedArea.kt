/*
 * Holds a region's position and size plus the window size; Gson reads each geometry field from the
 * JSON key in its annotation, and left and width are Double while the rest are Float.
 */
package org.zenvenix.creator.restapi.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

class HighlightedArea : Serializable {
    @SerializedName("height")
    var mHeight = 0f

    @SerializedName("left")
    var mLeft = 0.0

    @SerializedName("top")
    var mTop = 0f

    @SerializedName("width")
    var mWidth = 0.0

    @SerializedName("windowHeight")
    var mWindowHeight = 0f

    @SerializedName("windowWidth")
    var mWindowWidth = 0f
    /**
     * These three fields have no annotation, so Gson matches them by property name.
     */
    var sourceToken: String? = null
    var templatePathWithPadding: String? = null
    var templatePath: String? = null
}
