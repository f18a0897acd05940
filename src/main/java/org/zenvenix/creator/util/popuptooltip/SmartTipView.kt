/*
 * Shows a floating tip view next to an anchor view inside a caller-given parent, optionally with a
 * triangular arrow pointing at the anchor. Builder collects the settings, and its show() builds
 * the tip, moves the content view into it and adds the tip to the parent. Placement waits for the
 * first pre-draw, when the tip has been measured. placeBesideAnchor() then sets the tip's x and y
 * from screen coordinates and records arrowCenter, which onDraw() reads to draw the arrow in the
 * margin that contentParams() reserved. hide() cancels any pending auto-hide and removes the tip,
 * after a fade when animation is on.
 */
package org.zenvenix.creator.util.popuptooltip

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.LinearLayout
import androidx.annotation.ColorInt

/**
 * Lacks the standard view constructors that layout inflation needs; the private constructor is
 * reached only through Builder.show().
 */
@SuppressLint("ViewConstructor")
class SmartTipView private constructor(context: Context, private val builder: Builder) :
    LinearLayout(context), Tooltip {

    interface TipListener {
        fun onTipEvent()
    }

    /**
     * arrowWidth is the arrow's base along the tip's edge, and arrowHeight is how far it reaches
     * out from the content; color fills the arrow only.
     */
    open class Style(val arrowWidth: Int, val arrowHeight: Int, @ColorInt val color: Int)

    /**
     * Adds nothing to Style; it is a concrete type callers can pass to setStyle.
     */
    class TipStyle(arrowWidth: Int, arrowHeight: Int, @ColorInt color: Int) : Style(arrowWidth, arrowHeight, color)

    override val contentView: View? get() = builder.content
    override val anchorView: View? get() = builder.anchor

    /**
     * Supplies the duration for both the fade-in in show() and the fade-out in hide().
     */
    private val tipAnimation = TooltipAnimation()
    private val arrowPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Reused on every draw and reset before each arrow is traced.
     */
    private val arrowPath = Path()
    /**
     * Offset of the arrow's point along the tip's edge that faces the anchor, in this view's own
     * coordinates. It is a y value for positions 0 and 2 and an x value otherwise. Stays 0 until
     * placeBesideAnchor() runs.
     */
    private var arrowCenter = 0
    /**
     * Kept as one instance so hide() can remove exactly the callback that show() posted.
     */
    private val autoHideRunnable = Runnable { hide() }

    class Builder(private val context: Context) {
        internal var anchor: View? = null
        /**
         * Side of the anchor the tip goes to, as placeBesideAnchor() reads it: 0 left, 1 above
         * (the default), 2 right, any other value below.
         */
        internal var position = 1
        internal var content: View? = null
        internal var parent: ViewGroup? = null
        internal var cancelable = true
        /**
         * When false, placement clamps the tip inside the parent's bounds.
         */
        internal var outside = false
        /**
         * Takes effect only when cancelable is also true; see init.
         */
        internal var dismissOnTouch = false
        internal var autoHide = false
        internal var spacing = 0
        internal var showArrow = false
        internal var shadow = false
        internal var animated = false
        internal var style: Style? = null

        fun setAnchor(view: View, position: Int) = apply { anchor = view; this.position = position }
        fun setContent(view: View) = apply { content = view }
        /**
         * setContentView, setParentView, setClickToHide and setArrowVisible write the same fields
         * as setContent, setParent, setDismissOnTouch and setShowArrow.
         */
        fun setContentView(view: View) = apply { content = view }
        fun setParent(view: ViewGroup) = apply { parent = view }
        fun setParentView(view: ViewGroup) = apply { parent = view }
        fun setCancelable(cancelable: Boolean) = apply { this.cancelable = cancelable }
        fun setOutside(outside: Boolean) = apply { this.outside = outside }
        fun setDismissOnTouch(dismiss: Boolean) = apply { dismissOnTouch = dismiss }
        fun setClickToHide(hide: Boolean) = apply { dismissOnTouch = hide }
        fun setAutoHide(autoHide: Boolean) = apply { this.autoHide = autoHide }
        fun setSpacing(spacing: Int) = apply { this.spacing = spacing }
        fun setShowArrow(show: Boolean) = apply { showArrow = show }
        fun setArrowVisible(visible: Boolean) = apply { showArrow = visible }
        fun setShadow(shadow: Boolean) = apply { this.shadow = shadow }
        fun setAnimated(animated: Boolean) = apply { this.animated = animated }
        fun setStyle(style: Style) = apply { this.style = style }

        /**
         * Returns null and adds nothing when content, parent or anchor is unset; the tip is built
         * only after all three checks pass.
         */
        fun show(): SmartTipView? {
            val content = content ?: return null
            val parent = parent ?: return null
            if (anchor == null) return null
            val tip = SmartTipView(context, this)
            (content.parent as? ViewGroup)?.removeView(content)
            // The content is first detached from its current parent, because Android refuses to
            // add a view that already has one. contentParams() then keeps the content's width and
            // height and adds the arrow's margin.
            tip.addView(content, tip.contentParams(content))
            // The tip wraps its content, so its measured size is the content plus the arrow
            // margin.
            parent.addView(tip, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
            // Placement needs the tip's measured width and height, which exist only after layout.
            // The listener removes itself so it runs once, and returning true lets that first
            // frame draw at the new position.
            tip.viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
                override fun onPreDraw(): Boolean {
                    tip.viewTreeObserver.removeOnPreDrawListener(this)
                    tip.placeBesideAnchor()
                    return true
                }
            })
            // The tip starts fully transparent and fades in over the animation duration.
            if (animated) {
                tip.alpha = 0f
                tip.animate().alpha(1f).setDuration(tip.tipAnimation.getDuration().toLong()).start()
            }
            // Posted on the tip so hide() can cancel it with removeCallbacks; it fires after
            // AUTO_HIDE_DELAY, which is 3000 ms.
            if (autoHide) tip.postDelayed(tip.autoHideRunnable, AUTO_HIDE_DELAY)
            return tip
        }
    }

    init {
        // ViewGroups skip onDraw by default; without this the arrow would never be drawn.
        setWillNotDraw(false)
        // With no style the arrow paints transparent, and arrowSize() is 0 in that case anyway.
        arrowPaint.color = builder.style?.color ?: Color.TRANSPARENT
        if (builder.shadow) elevation = SHADOW_ELEVATION
        // Tapping the tip hides it only when both cancelable and dismissOnTouch are set.
        if (builder.cancelable && builder.dismissOnTouch) setOnClickListener { hide() }
    }

    /**
     * Depth of the arrow: arrowHeight when the arrow is on and a style is set, otherwise 0. A
     * value of 0 also removes the margin and skips the drawing.
     */
    private fun arrowSize() = if (builder.showArrow) builder.style?.arrowHeight ?: 0 else 0

    // The content keeps its own size and leaves room for the arrow on the side facing the anchor
    private fun contentParams(content: View): LayoutParams {
        val params = LayoutParams(
            content.layoutParams?.width ?: LayoutParams.WRAP_CONTENT,
            content.layoutParams?.height ?: LayoutParams.WRAP_CONTENT
        )
        // The margin goes on the side facing the anchor. A tip left of the anchor (0) gets a right
        // margin, one above it (1) a bottom margin, one right of it (2) a left margin, and one
        // below it a top margin.
        when (builder.position) {
            0 -> params.rightMargin = arrowSize()
            1 -> params.bottomMargin = arrowSize()
            2 -> params.leftMargin = arrowSize()
            else -> params.topMargin = arrowSize()
        }
        return params
    }

    /**
     * Does nothing if the anchor is unset or the tip has no ViewGroup parent.
     */
    private fun placeBesideAnchor() {
        val anchor = builder.anchor ?: return
        val parent = parent as? ViewGroup ?: return
        val anchorLocation = IntArray(2)
        val parentLocation = IntArray(2)
        anchor.getLocationOnScreen(anchorLocation)
        parent.getLocationOnScreen(parentLocation)
        // The parent's screen position is subtracted from the anchor's to give the anchor's offset
        // inside the parent, which is the space in which x and y are set.
        val anchorLeft = anchorLocation[0] - parentLocation[0]
        val anchorTop = anchorLocation[1] - parentLocation[1]
        val spacing = builder.spacing
        // Across the anchor's axis the tip sits beside it, separated by spacing; along that axis
        // it is centred. Example, position 1: anchorLeft 100, anchor width 40 and tip width 60
        // give left = 100 + (40 − 60) / 2 = 90.
        var left = when (builder.position) {
            0 -> anchorLeft - width - spacing
            2 -> anchorLeft + anchor.width + spacing
            else -> anchorLeft + (anchor.width - width) / 2
        }
        // For position 1 the tip's bottom ends spacing pixels above the anchor's top; for position
        // 3 its top starts spacing pixels below the anchor's bottom.
        var top = when (builder.position) {
            1 -> anchorTop - height - spacing
            3 -> anchorTop + anchor.height + spacing
            else -> anchorTop + (anchor.height - height) / 2
        }
        // Clamps the tip to the parent: with parent width 120 and tip width 60, a left of 90
        // becomes 60. A tip larger than the parent ends at 0, because coerceAtLeast runs last.
        if (!builder.outside) {
            left = left.coerceAtMost(parent.width - width).coerceAtLeast(0)
            top = top.coerceAtMost(parent.height - height).coerceAtLeast(0)
        }
        x = left.toFloat()
        y = top.toFloat()
        val halfArrow = (builder.style?.arrowWidth ?: 0) / 2
        // The arrow aims at the anchor's centre, measured from the tip's own edge, and stays
        // halfArrow away from both ends so its base remains on the tip. Continuing the example:
        // 100 + 20 − 60 = 60, which is capped at 60 − halfArrow, so with arrowWidth 16 the result
        // is 52.
        arrowCenter = if (builder.position == 0 || builder.position == 2) {
            (anchorTop + anchor.height / 2 - top).coerceAtMost(height - halfArrow).coerceAtLeast(halfArrow)
        } else {
            (anchorLeft + anchor.width / 2 - left).coerceAtMost(width - halfArrow).coerceAtLeast(halfArrow)
        }
        // Redraws so that onDraw() picks up the new arrowCenter.
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val size = arrowSize().toFloat()
        // With no arrow, only the content is drawn.
        if (size <= 0f) return
        val half = (builder.style?.arrowWidth ?: 0) / 2f
        val center = arrowCenter.toFloat()
        arrowPath.reset()
        // Each case draws a triangle whose base lies size pixels in from the tip's border, on the
        // content's edge. Its point touches that border at arrowCenter, inside the margin that
        // contentParams() reserved.
        when (builder.position) {
            0 -> {
                arrowPath.moveTo(width - size, center - half)
                arrowPath.lineTo(width.toFloat(), center)
                arrowPath.lineTo(width - size, center + half)
            }
            1 -> {
                arrowPath.moveTo(center - half, height - size)
                arrowPath.lineTo(center, height.toFloat())
                arrowPath.lineTo(center + half, height - size)
            }
            2 -> {
                arrowPath.moveTo(size, center - half)
                arrowPath.lineTo(0f, center)
                arrowPath.lineTo(size, center + half)
            }
            else -> {
                arrowPath.moveTo(center - half, size)
                arrowPath.lineTo(center, 0f)
                arrowPath.lineTo(center + half, size)
            }
        }
        arrowPath.close()
        canvas.drawPath(arrowPath, arrowPaint)
    }

    fun hide() {
        // Cancels any pending auto-hide first, so a tip hidden by hand is not hidden again later.
        removeCallbacks(autoHideRunnable)
        // A tip that has no parent is left as it is.
        val parent = parent as? ViewGroup ?: return
        if (builder.animated) {
            animate().alpha(0f).setDuration(tipAnimation.getDuration().toLong())
                .setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animator: Animator) {
                        // Uses the parent captured before the fade, because the removal happens
                        // only once the fade-out ends.
                        parent.removeView(this@SmartTipView)
                    }
                }).start()
        } else {
            parent.removeView(this)
        }
    }

    companion object {
        private const val AUTO_HIDE_DELAY = 3000L
        private const val SHADOW_ELEVATION = 8f
    }
}
