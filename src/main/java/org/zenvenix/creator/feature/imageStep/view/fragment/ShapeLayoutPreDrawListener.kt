package org.zenvenix.creator.feature.imageStep.view.fragment

import android.view.ViewTreeObserver
import android.widget.LinearLayout
import org.zenvenix.creator.restapi.model.ShapeHolderDTO

class ShapeLayoutPreDrawListener(
    private val fragment: ImageEditorFragment
) : ViewTreeObserver.OnPreDrawListener {

  override fun onPreDraw(): Boolean {
    fragment.imageView!!.viewTreeObserver.removeOnPreDrawListener(this)
    fragment.canvasHeight = fragment.imageView!!.measuredHeight
    fragment.canvasWidth = fragment.imageView!!.measuredWidth

    var layoutParams = LinearLayout.LayoutParams(
        fragment.layoutWidth,
        fragment.layoutHeight
    )
    fragment.shapesLayout?.layoutParams = layoutParams
    val dto: ShapeHolderDTO? = fragment.shapeHolderDto
    if (dto != null) {
      fragment.titleView?.setTextColor(dto.titleTextColor.color)
      for (i in dto.shapeHolders.indices) {
        val shapeHolder = dto.shapeHolders[i]
        val scaleLeft = fragment.scaleX(shapeHolder.left, dto.canvas_width)
        val scaleTop = fragment.scaleY(shapeHolder.top, dto.canvas_height)
        val scaleWidth = fragment.scaleWidth(shapeHolder.width, dto.canvas_width)
        val scaleHeight = fragment.scaleHeight(shapeHolder.height, dto.canvas_height)
        val scaleRight = fragment.scaleX(shapeHolder.right, dto.canvas_width)
        val scaleBottom = fragment.scaleY(shapeHolder.bottom, dto.canvas_height)
        val scaleTooltipHeight: Float = fragment.scaleTooltipHeight(shapeHolder.tooltipHeight, dto.canvas_height)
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
      if (fragment.shapeHolderDto != null) {
        fragment.loadShapes(fragment.shapeHolderDto)
      }
    }
    return false
  }
}
