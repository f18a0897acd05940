/*
 * Describes one drawn shape and its instruction tooltip, read and written by Gson under the keys
 * given in each annotation or under the field name where none is given. It is Serializable and is
 * held in lists by ShapeHolderDTO. Position is kept as left, top, right and bottom edges, from
 * which boundsWidth and boundsHeight derive size; the separately stored width and height values
 * are not read by those methods. The companion object supplies string constants used as field
 * values and maps a stroke type to an integer width.
 */
package org.zenvenix.creator.restapi.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

class ShapeHolder: Serializable {

    @SerializedName("shape_type")
    @JvmField
    var shapeType: String? = null


    /**
     * Has no annotation, so Gson reads and writes it under its own field name, isSelectedShape,
     * which is the key ShapeList also uses.
     */
    @JvmField
    var isSelectedShape = false


    /**
     * Top edge, stored under the JSON key start_y; boundsHeight subtracts it from bottom.
     */
    @SerializedName("start_y")
    @JvmField
    var top = 0f


    /**
     * Left edge, stored under the key start_x; boundsWidth subtracts it from right.
     */
    @SerializedName("start_x")
    @JvmField
    var left = 0f


    @SerializedName("bottom")
    @JvmField
    var bottom = 0f


    @SerializedName("right")
    @JvmField
    var right = 0f


    @SerializedName("stroke_color")
    @JvmField
    var strokeColor: StrokeColor? = null

    @SerializedName("instruction_background_color")
    var instructionBackgroundColor: StrokeColor? = null

    @SerializedName("instruction_text_color")
    var instructionTextColor: StrokeColor? = null

    /**
     * These defaults hold whenever Gson leaves a key unset, because the class has a no-arg
     * constructor that runs these initializers.
     */
    @SerializedName("instruction_text_alignment")
    var instructionTextAlignment: String = TEXT_ALIGNMENT_CENTER

    @SerializedName("instruction_font")
    var instructionFont: String = TEXT_STYLE_1

    /**
     * Holds one of the STROKE_* names; getStrokeWidth turns it into a width and treats unknown
     * values as normal.
     */
    @SerializedName("stroke_type")
    @JvmField
    var stroke_type = STROKE_NORMAL

    @SerializedName("height")
    @JvmField
    var height = 0f

    /**
     * Has no annotation, so its JSON key is cta; it defaults to CTA_NONE.
     */
    var cta = CTA_NONE

    @SerializedName("width")
    @JvmField
    var width = 0f


    @SerializedName("tooltipHeight")
    @JvmField
    var tooltipHeight = 0f


    @SerializedName("angle")
    @JvmField
    var angle = 0f

    @SerializedName("tooltipType")
    var tooltipType: String?=null

    /**
     * Has no annotation, so its JSON key is its field name, instruction_text.
     */
    var instruction_text: String=""

    /**
     * get the height of shape
     */
    fun boundsHeight(): Float {
        // Example: top 100 and bottom 250 give 150. The result goes negative if bottom lies above
        // top, since nothing orders the edges.
        return bottom - top
    }

    /**
     * get the width of shape
     */
    fun boundsWidth(): Float {
        // Example: left 40 and right 90 give 50; the stored width field is neither consulted nor
        // updated.
        return right - left
    }

    companion object {
        const val CIRCLE = "circle"
        const val RECTANGLE = "rectangle"
        const val ROUNDED_RECTANGLE = "rounded_rectangle"
        const val BLUR_EFFECT = "blur_effect"
        const val TOOLTIP_TOP = "top_center"
        const val TOOLTIP_TOP_LEFT = "top_left"
        const val TOOLTIP_TOP_RIGHT = "top_right"
        const val TOOLTIP_BOTTOM = "bottom_center"
        const val TOOLTIP_BOTTOM_LEFT = "bottom_left"
        const val TOOLTIP_BOTTOM_RIGHT = "bottom_right"
        const val TOOLTIP_LEFT = "left_center"
        const val TOOLTIP_LEFT_TOP = "left_top"
        const val TOOLTIP_LEFT_BOTTOM = "left_bottom"
        const val TOOLTIP_RIGHT = "right_center"
        const val TOOLTIP_RIGHT_TOP = "right_top"
        const val TOOLTIP_RIGHT_BOTTOM = "right_bottom"
        const val CTA_SINGLE_TAP = "single_tap"
        const val CTA_DOUBLE_TAP = "double_tap"
        const val CTA_LEFT_SWIPE = "left_swipe"
        const val CTA_UP_SWIPE = "up_swipe"
        const val CTA_DOWN_SWIPE = "down_swipe"
        const val CTA_RIGHT_SWIPE = "right_swipe"
        const val CTA_NONE = "none"
        const val TEXT_ALIGNMENT_CENTER = "center"
        const val TEXT_ALIGNMENT_LEFT = "left"
        const val TEXT_ALIGNMENT_RIGHT = "right"
        const val TEXT_STYLE_1 = "AvenirLTStd-Black"
        const val TEXT_STYLE_2 = "AveriaSerifLibre-Regular"
        const val TEXT_STYLE_3 = "barbaro"
        const val TEXT_STYLE_4 = "OpenSans-Regular"
        const val TEXT_STYLE_5 = "Roboto-Black"
        const val TEXT_STYLE_6 = "AvenirLTStd-Roman"
        const val STROKE_SMALL = "small"
        const val STROKE_NORMAL = "normal"
        const val STROKE_LARGE = "large"
        const val STROKE_HUGE = "huge"
        const val ADAPTER_TYPE_ACTION = "action"
        const val ADAPTER_TYPE_STROKE = "stroke"

        /**
         * get the stroke width based on the stroke type (normal, small, large etc)
         *
         * @param strokeType
         * @return
         */
        @JvmStatic
        fun getStrokeWidth(strokeType: String?): Int {
            // Example: large gives 12 and small gives 4; null or any unlisted name falls through
            // to 8, the same as normal.
            return when (strokeType) {
                STROKE_SMALL -> 4
                STROKE_LARGE -> 12
                STROKE_HUGE -> 16
                STROKE_NORMAL -> 8
                else -> 8
            }
        }
    }
}
