/*
 * Pre-draw listener that runs once, when selectedImageView has been measured. It takes that view's
 * measured size as the canvas size and gives mainLayout the same size. If pendingDto is present,
 * it applies the stored title color and rescales every shape holder from the DTO's canvas_width
 * and canvas_height to the new canvas. It then hands the DTO to restoreShapes. selectedImageView
 * must be non-null when this fires.
 */
package org.zenvenix.creator.feature.imageStep.view.fragment

import android.view.ViewTreeObserver
import android.widget.LinearLayout
import org.zenvenix.creator.restapi.model.ShapeHolderDTO

class ShapeLayoutPreDrawListener(
    private val fragment: ImageEditorFragment
) : ViewTreeObserver.OnPreDrawListener {

  override fun onPreDraw(): Boolean {
    // Removed first so that it runs only once; if it ran on every frame, the already rescaled
    // shapes would be scaled again.
    fragment.selectedImageView!!.viewTreeObserver.removeOnPreDrawListener(this)
    fragment.canvasHeight = fragment.selectedImageView!!.measuredHeight
    fragment.canvasWidth = fragment.selectedImageView!!.measuredWidth

    var layoutParams = LinearLayout.LayoutParams(
        fragment.canvasWidth,
        fragment.canvasHeight
    )
    fragment.mainLayout?.layoutParams = layoutParams
    val dto: ShapeHolderDTO? = fragment.pendingDto
    if (dto != null) {
      fragment.titleView?.setTextColor(dto.titleTextColor.color)
      for (i in dto.shapeHolders.indices) {
        val shapeHolder = dto.shapeHolders[i]
        // Horizontal values use canvas_width and vertical values, including tooltipHeight, use
        // canvas_height, so shapes keep their relative place when the aspect ratio changes.
        val scaleLeft = fragment.scaleWidthByRatio(shapeHolder.left, dto.canvas_width)
        val scaleTop = fragment.scaleHeightByRatio(shapeHolder.top, dto.canvas_height)
        val scaleWidth = fragment.scaleWidthByRatio(shapeHolder.width, dto.canvas_width)
        val scaleHeight = fragment.scaleHeightByRatio(shapeHolder.height, dto.canvas_height)
        val scaleRight = fragment.scaleWidthByRatio(shapeHolder.right, dto.canvas_width)
        val scaleBottom = fragment.scaleHeightByRatio(shapeHolder.bottom, dto.canvas_height)
        val scaleTooltipHeight: Float = fragment.scaleHeightByRatio(shapeHolder.tooltipHeight, dto.canvas_height)
        // The holder is changed in place, so the DTO passed to restoreShapes already holds the
        // scaled values.
        shapeHolder.left = scaleLeft
        shapeHolder.top = scaleTop
        shapeHolder.right = scaleRight
        shapeHolder.bottom = scaleBottom
        shapeHolder.tooltipHeight = scaleTooltipHeight

        shapeHolder.width = scaleWidth
        shapeHolder.height = scaleHeight
        dto.shapeHolders[i] =
            shapeHolder
      }
      if (fragment.pendingDto != null) {
        fragment.restoreShapes(fragment.pendingDto)
      }
    }
    // Returning false cancels this drawing pass, so the next frame is drawn with the new layout
    // size.
    return false
  }
}
