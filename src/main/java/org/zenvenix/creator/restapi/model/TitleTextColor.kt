/*
 * Stores a title text colour as float channels that default to zero, and converts to and from an
 * Android colour int.
 */
package org.zenvenix.creator.restapi.model

import android.graphics.Color

import com.google.gson.annotations.SerializedName

@Suppress("unused")
class TitleTextColor {

	@SerializedName("alpha")
	var alpha = 0f

	@SerializedName("red")
	var red = 0f

	@SerializedName("blue")
	var blue = 0f

	@SerializedName("green")
	var green = 0f
	/**
	 * Builds an opaque colour whatever alpha holds, so the zero defaults give black; channels
	 * truncate, so 200.7 gives 200.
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
