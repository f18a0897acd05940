/*
 * Gson-mapped view of a shape that uses the JSON keys ShapeHolder uses, apart from tooltipType.
 * Every field here is nullable, so absent keys stay null instead of taking defaults. Numbers are
 * read as Double, and the instruction colors are typed as InstructionBackgroundColor and
 * InstructionTextColor rather than StrokeColor.
 */
package org.zenvenix.creator.restapi.model

import com.google.gson.annotations.SerializedName

class ShapeList {

    @SerializedName("angle")
    var angle: Double? = null

    @SerializedName("bottom")
    var bottom: Double? = null

    @SerializedName("cta")
    var cta: String? = null

    @SerializedName("height")
    var height: Double? = null

    @SerializedName("instruction_background_color")
    var instructionBackgroundColor: InstructionBackgroundColor? = null

    @SerializedName("instruction_font")
    var instructionFont: String? = null

    @SerializedName("instruction_text_alignment")
    var instructionTextAlignment: String? = null

    @SerializedName("instruction_text_color")
    var instructionTextColor: InstructionTextColor? = null

    @SerializedName("instruction_text")
    var instructionText: String? = null

    @SerializedName("isSelectedShape")
    var isSelectedShape: Boolean? = null

    /**
     * start_x and start_y carry the left and top edges, while right and bottom carry the other
     * two.
     */
    @SerializedName("start_x")
    var startX: Double? = null

    @SerializedName("right")
    var right: Double? = null

    @SerializedName("shape_type")
    var shapeType: String? = null

    @SerializedName("stroke_color")
    var strokeColor: StrokeColor? = null

    @SerializedName("stroke_type")
    var strokeType: String? = null

    @SerializedName("tooltipHeight")
    var tooltipHeight: Double? = null

    @SerializedName("start_y")
    var startY: Double? = null

    @SerializedName("width")
    var width: Double? = null

}
