/*
 * Maps a step's settings JSON, through Gson names, to canvas and device sizes, patch image URLs, a
 * shape list, highlighted areas and title styling.
 */
package org.zenvenix.creator.restapi.model

import com.google.gson.annotations.SerializedName

class StepSetting {

	@SerializedName(value = "canvas_width")
	var canvasWidth: Double? = null

	@SerializedName(value = "patch_image_url")
	var patchImageUrl: String? = null

	@SerializedName(value = "canvas_height")
	var canvasHeight: Double? = null

	@SerializedName(value = "shape_list")
	var shapeList: List<ShapeList>? = null

	@SerializedName(value = "device_width")
	var deviceWidth: Double? = null

	@SerializedName(value = "device_height")
	var deviceHeight: Double? = null

	@SerializedName(value = "device_model")
	var deviceModel: String? = null

	@SerializedName(value = "patch_image_padded_url")
	var patchImagePaddedUrl: String? = null

	/**
	 * Opacity is read as an Int, so a fractional JSON number such as 0.5 here makes Gson fail to
	 * parse.
	 */
	@SerializedName(value = "opacity")
	var opacity: Int? = null

	@SerializedName(value = "device_scale_factor")
	var deviceScaleFactor: Double? = null

	/**
	 * Unlike the other fields, this starts as an empty list rather than null, so a missing key
	 * leaves it empty.
	 */
	@SerializedName(value = "highlightedArea")
	var highlightedArea: List<HighlightedArea> = ArrayList()

	@SerializedName(value = "title")
	var title: String? = null

	@SerializedName(value = "title_position")
	var titlePosition: String? = null

	@SerializedName(value = "title_text_color")
	var titleTextColor: TitleTextColor? = null
}
