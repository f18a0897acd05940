/*
 * Holds a Gson-mapped rectangle (x, y, w, h) with creation and playback source strings; every
 * field is nullable, so a missing JSON key leaves null.
 */
package org.zenvenix.creator.restapi.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

class Debug : Serializable {
    @SerializedName("x")
     var x: Double? = null

    @SerializedName("y")
     var y: Double? = null

    @SerializedName("w")
    var w: Double? = null

    @SerializedName("h")
    var h: Double? = null

    @SerializedName("creationSource")
    var creationSource: String ?= null

    @SerializedName("playbackSource")
    var playbackSource: String ?= null



}
