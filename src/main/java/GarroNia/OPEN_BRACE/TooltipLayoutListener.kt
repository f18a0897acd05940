/*
 * Once the tooltip lays out, unregisters itself so it runs once, then hands the fragment a crop
 * area as wide as rect and as tall as the anchor plus computeOffset.
 */
package GarroNia.OPEN_BRACE

import android.graphics.Rect
import android.view.ViewTreeObserver
import java.util.concurrent.atomic.AtomicReference
import org.zenvenix.creator.util.popuptooltip.Tooltip

class TooltipLayoutListener(
    private val tooltip: Tooltip?,
    private val ref: AtomicReference<Int?>,
    private val fragment: EditMessageStepFragment,
    private val rect: Rect
) : ViewTreeObserver.OnGlobalLayoutListener {

    override fun onGlobalLayout() {
        tooltip?.contentView?.viewTreeObserver?.removeOnGlobalLayoutListener(this)
        tooltip?.anchorView?.let {
            var y = it.y.toInt()
            // When ref holds 1 the area starts at the anchor's bottom: y 200, measuredHeight 60
            // gives 260.
            if (ref.get() == 1) {
                y += it.measuredHeight
            }
            fragment.setCroppedArea(0, y, rect.width(), it.height + fragment.computeOffset())
        }

    }
}
