/*
 * Gson-mapped, Serializable container for one set of shapes, together with its title styling,
 * canvas and device dimensions, patch image URLs and highlighted areas.
 */
package org.zenvenix.creator.restapi.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

class ShapeHolderDTO: Serializable{

    /**
     * Starts as an empty list, so an absent shape_list key yields no shapes rather than null.
     */
    @SerializedName("shape_list")
    @JvmField
    var shapeHolders: MutableList<ShapeHolder> = ArrayList()

    @SerializedName("title")
    @JvmField
    var title: String?=null

    /**
     * Holds a new StrokeColor instead of null when title_text_color is missing.
     */
    @SerializedName("title_text_color")
    @JvmField
    var titleTextColor: StrokeColor = StrokeColor()


    @SerializedName("opacity")
    @JvmField
    var opacity=0

    @SerializedName("title_position")
    @JvmField
    var titlePosition = "top"

    @SerializedName("canvas_width")
    @JvmField
    var canvas_width=0f

    @SerializedName("canvas_height")
    @JvmField
    var canvas_height=0f

    /**
     * Defaults to 1.0 when the key is absent, unlike the other dimensions, which default to 0.
     */
    @SerializedName("device_scale_factor")
    @JvmField
    var device_scale_factor=1.0f

    @SerializedName("device_height")
    @JvmField
    var device_height=0f

    @SerializedName("device_width")
    @JvmField
    var device_width=0f

    @SerializedName("device_model")
    var device_model:String?=null

    @SerializedName("patch_image_url")
    var patch_image_url: String? = null

    @SerializedName("patch_image_padded_url")
    var patch_image_padded_url: String? = null

    @SerializedName("highlightedArea")
    var highlightedArea: MutableList<HighlightedArea> = ArrayList()
}
