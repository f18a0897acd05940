/*
 * Describes a tooltip animation: a type limited to the Type constants, a duration, and whether the
 * content's children are hidden while it runs. hideContentDuringAnimation hides the children and
 * attaches a listener that shows them again when the animator ends or is cancelled. hideContent
 * only hides them and leaves restoring to the caller.
 */
package org.zenvenix.creator.util.popuptooltip

import android.animation.Animator
import android.view.View
import android.view.ViewGroup
import androidx.annotation.IntDef

/**
 * Tooltips Animation
 */
class TooltipAnimation @JvmOverloads constructor(
    @get:Type @field:Type
    private val type: Int = DEFAULT_TYPE,

    private val duration: Int = DEFAULT_DURATION,
    private val hideContentWhenAnimating: Boolean = false
) {
    /**
     * A source-retained lint check that type values are one of the five constants; it does not
     * exist at runtime.
     */
    @IntDef(TYPE_NONE, TYPE_FADE, TYPE_SCALE, TYPE_SLIDE, TYPE_BOUNCE)
    @Retention(AnnotationRetention.SOURCE)
    annotation class Type

    fun getDuration(): Int {
        return duration
    }

    /**
     * Does nothing unless the flag is set and contentView is a ViewGroup. Children become
     * INVISIBLE rather than GONE, so they keep their layout space while hidden.
     */
    fun hideContentDuringAnimation(animator : Animator, contentView : View){
        if(hideContentWhenAnimating && contentView is ViewGroup) {
            hideChildren(contentView)

            animator.addListener(ContentRestoreListener(contentView, animator))
        }
    }

    fun hideContent(contentView: View) {
        if(hideContentWhenAnimating && contentView is ViewGroup) {
            hideChildren(contentView)
        }
    }
    @Type
    fun getType(): Int {
        return type
    }

    /**
     * Shows the children again on end or cancel, then detaches itself, so a later run of the same
     * animator does not repeat the restore.
     */
    private class ContentRestoreListener(
        private val contentView: View,
        private val animator: Animator
    ) : Animator.AnimatorListener {

        override fun onAnimationStart(animation: Animator) {}

        override fun onAnimationEnd(animation: Animator) {
            showChildren(contentView as ViewGroup)
            animator.removeListener(this)
        }

        override fun onAnimationCancel(animation: Animator) {
            showChildren(contentView as ViewGroup)
            animator.removeListener(this)
        }

        override fun onAnimationRepeat(animation: Animator) {}

    }

    companion object {
        const val TYPE_NONE = 0
        const val TYPE_FADE = 1
        const val TYPE_SCALE = 2
        const val TYPE_SLIDE = 3
        const val TYPE_BOUNCE = 4
        private const val DEFAULT_TYPE = TYPE_FADE
        /**
         * The constructor falls back to these when type or duration is omitted: fade with a
         * duration of 400.
         */
        private const val DEFAULT_DURATION = 400

        private fun hideChildren(group: ViewGroup) {
            for (i in 0 until group.childCount) {
                group.getChildAt(i).visibility = View.INVISIBLE

            }
        }

        private fun showChildren(group: ViewGroup) {
            for (i in 0 until group.childCount) {
                group.getChildAt(i).visibility = View.VISIBLE

            }
        }
    }
}
