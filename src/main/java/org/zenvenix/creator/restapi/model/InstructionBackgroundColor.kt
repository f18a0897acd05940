/*
 * Background color as four nullable Double channels: alpha, blue, green and red.
 */
package org.zenvenix.creator.restapi.model

import com.google.gson.annotations.SerializedName

class InstructionBackgroundColor {
    @SerializedName("alpha")
    var alpha: Double? = null

    @SerializedName("blue")
    var blue: Double? = null

    @SerializedName("green")
    var green: Double? = null

    @SerializedName("red")
    var red: Double? = null
}
