/*
 * Turns an icon chosen in DrawOptionAdapter into an editor action. The rectangle, circle,
 * rounded-rectangle and blur icons set currentTool. Blur and opacity also show their slider
 * containers, the title icon opens the title dialog and the color icon opens the color picker.
 * Every choice except title first calls hideColorViews.
 */
package org.zenvenix.creator.feature.imageStep.view.fragment

import android.view.View
import org.zenvenix.creator.R
import org.zenvenix.creator.feature.imageStep.view.adpter.DrawOptionAdapter

class ToolOptionListener(private val fragment: ImageEditorFragment) :
  DrawOptionAdapter.OptionSelectListener {

  override fun onOptionSelected(icon: Int) {
    if (icon != R.drawable.ic_ipsdk_title) {
      fragment.hideColorViews()
    }
    if (icon == R.drawable.ic_ipsdk_rectangle) {
      fragment.currentTool = ImageEditorFragment.TOOL_RECTANGLE
    } else if (icon == R.drawable.ic_ipsdk_circle) {
      fragment.currentTool = ImageEditorFragment.TOOL_CIRCLE
    } else if (icon == R.drawable.ic_ipsdk_rounded_rectangle) {
      fragment.currentTool = ImageEditorFragment.TOOL_ROUNDED_RECT
    } else if (icon == R.drawable.ic_ipsdk_blur) {
      fragment.currentTool = ImageEditorFragment.TOOL_BLUR
      fragment.blurSeekBarContainer!!.visibility = View.VISIBLE
    } else if (icon == R.drawable.ic_ipsdk_opacity) {
      // Opacity switches to the selection tool, not a drawing tool, before it shows its controls.
      fragment.currentTool = ImageEditorFragment.TOOL_SELECT
      fragment.opacityContainer!!.visibility = View.VISIBLE
    } else if (icon == R.drawable.ic_ipsdk_title) {
      fragment.openTitleDialog()
    } else if (icon == R.drawable.ic_ipsdk_color_png) {
      fragment.showColorPicker()
    }
  }
}
