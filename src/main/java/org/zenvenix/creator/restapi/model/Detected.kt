/*
 * Gson-mapped detection result: a rectangle, screen size, feature count and timing, each nullable,
 * plus a noGrid flag that stays false when its key is absent.
 */
package org.zenvenix.creator.restapi.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

class Detected : Serializable {
    @SerializedName("x")
    private var x: Double? = null

    // Ignores the given value; x is only filled in by deserialization.
    fun setX(x: Double?) {}

    @SerializedName("y")
     var y: Double? = null

    @SerializedName("w")
    var w: Double? = null

    @SerializedName("h")
    var h: Double? = null

    @SerializedName("screen_w")
    var screenW: Double? = null

    @SerializedName("screen_h")
    var screenH: Double? = null

    @SerializedName("feature_count")
    var featureCount: Double? = null

    @SerializedName("time_taken")
    var time_taken: Double? = null

    /**
     * The getter is exposed to Java as isNoGrid rather than getNoGrid.
     */
    @SerializedName("noGrid")
    @get:JvmName("isNoGrid")
    var noGrid: Boolean = false
}
