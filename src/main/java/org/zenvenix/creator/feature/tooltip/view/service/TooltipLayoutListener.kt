/*
 * Resizes a tooltip view once it has been laid out but before it is first drawn. It reads the
 * view's screen bounds through the service's helper and checks them against the parent rectangle.
 * If the view runs past the parent edge checked for its alignment, its width is capped to the gap
 * between the anchor and that edge, less 100. In every other case the width is reset to wrap
 * content.
 */
package org.zenvenix.creator.feature.tooltip.view.service

import android.graphics.Rect
import android.view.View
import android.view.ViewTreeObserver
import android.widget.LinearLayout

class TooltipLayoutListener(
    private val view: View,
    private val service: ICSDKTooltipPreviewService,
    private val alignment: Int,
    private val parentRect: Rect,
    private val anchorRect: Rect
) : ViewTreeObserver.OnPreDrawListener {

    override fun onPreDraw(): Boolean {
        // The listener unregisters itself first so it runs only once, because assigning new layout
        // params starts another layout and pre-draw pass that would otherwise call it again.
        view.viewTreeObserver?.removeOnPreDrawListener(this)
        val viewRect = service.getHelper().getScreenBounds(view)
        // Limit the view's width when it would run past the parent's edge on the side it is placed
        when (alignment) {
            // For alignment 2 only the right edge is checked: with parent right 1080 and anchor
            // right 600, the width becomes 1080 - 600 - 100 = 380.
            2 -> if (viewRect.right > parentRect.right) {
                val params = LinearLayout.LayoutParams(
                    parentRect.right - anchorRect.right - 100, LinearLayout.LayoutParams.WRAP_CONTENT
                )
                view.layoutParams = params
            } else view.layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            // For alignment 0 the left edge is mirrored: with anchor left 400 and parent left 0,
            // the width becomes 400 - 0 - 100 = 300.
            0 -> if (viewRect.left < parentRect.left) {
                val params = LinearLayout.LayoutParams(
                    anchorRect.left - parentRect.left - 100, LinearLayout.LayoutParams.WRAP_CONTENT
                )
                view.layoutParams = params
            } else {
                view.layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
            }
            else -> view.layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
        }
        // Returning false cancels this frame's draw, so the view first appears with the adjusted
        // params.
        return false
    }
}
