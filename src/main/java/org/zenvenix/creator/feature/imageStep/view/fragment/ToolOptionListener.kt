package org.zenvenix.creator.feature.imageStep.view.fragment

import android.view.View
import org.zenvenix.creator.R
import org.zenvenix.creator.feature.imageStep.view.adpter.DrawOptionAdapter

class ToolOptionListener(private val fragment: ImageEditorFragment) :
  DrawOptionAdapter.OptionSelectListener {

  override fun onOptionSelected(icon: Int) {
    if (icon != R.drawable.ic_ipsdk_title) {
      fragment.clearTitleView()
    }
    if (icon == R.drawable.ic_ipsdk_rectangle) {
      fragment.drawMode = 2
    } else if (icon == R.drawable.ic_ipsdk_circle) {
      fragment.drawMode = 3
    } else if (icon == R.drawable.ic_ipsdk_rounded_rectangle) {
      fragment.drawMode = 4
    } else if (icon == R.drawable.ic_ipsdk_blur) {
      fragment.drawMode = 5
      fragment.blurLayout!!.visibility = View.VISIBLE
    } else if (icon == R.drawable.ic_ipsdk_opacity) {
      fragment.drawMode = 7
      fragment.opacityLayout!!.visibility = View.VISIBLE
    } else if (icon == R.drawable.ic_ipsdk_title) {
      fragment.showTitleEditor()
    } else if (icon == R.drawable.ic_ipsdk_color_png) {
      fragment.openColorPicker()
    }
  }
}
