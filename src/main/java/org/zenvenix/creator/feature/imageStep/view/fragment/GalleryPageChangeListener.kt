/*
 * Keeps the fragment's horizontal image strip in step with the pager by passing each newly
 * selected page index to horizontalImageAdapter; scroll events are ignored.
 */
package org.zenvenix.creator.feature.imageStep.view.fragment

import androidx.viewpager.widget.ViewPager

class GalleryPageChangeListener(
    private val fragment: ImageStepGalleryFragment
) : ViewPager.OnPageChangeListener {
  override fun onPageScrolled(
      position: Int,
      positionOffset: Float,
      positionOffsetPixels: Int
  ) {
  }

  override fun onPageSelected(position: Int) {
    fragment.horizontalImageAdapter.setSelectedPosition(position)
  }

  override fun onPageScrollStateChanged(state: Int) {
  }
}
