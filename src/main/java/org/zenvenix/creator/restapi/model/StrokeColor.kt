/*
 * Stores a stroke colour as float channels that default to opaque white, and converts to and from
 * an Android colour int.
 */
package org.zenvenix.creator.restapi.model

import android.graphics.Color

import com.google.gson.annotations.SerializedName

import java.io.Serializable

@Suppress("unused")
class StrokeColor :Serializable {
	@SerializedName("alpha")
	var alpha = 255f

	@SerializedName("red")
	var red = 255f

	@SerializedName("blue")
	var blue = 255f

	@SerializedName("green")
	var green = 255f
	/**
	 * Uses 255 for alpha whatever the alpha field holds, and truncates fractional channels, so
	 * 127.9 gives 127.
	 */
	val color: Int
		get() = Color.argb(255, red.toInt(), green.toInt(), blue.toInt())

	fun setColor(intColor: Int) {
		red = Color.red(intColor).toFloat()
		green = Color.green(intColor).toFloat()
		blue = Color.blue(intColor).toFloat()
		alpha = Color.alpha(intColor).toFloat()
	}
}
