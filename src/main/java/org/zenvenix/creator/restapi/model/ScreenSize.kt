/*
 * Gson-mapped height and width pair; either stays null when its key is absent.
 */
package org.zenvenix.creator.restapi.model

import com.google.gson.annotations.SerializedName

class ScreenSize {
    @SerializedName("height")
    var height: Int? = null

    @SerializedName("width")
    var width: Int? = null
}
