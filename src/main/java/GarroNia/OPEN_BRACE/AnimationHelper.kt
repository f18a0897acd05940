/*
 * Builds Android animators that fade a view's alpha, reveal it with a circular clip, or scale it
 * on one axis about a chosen pivot. Each factory converts its Int duration to the Long
 * milliseconds that setDuration takes and returns the animator without starting it, so the caller
 * starts it or combines it with others.
 */
package GarroNia.OPEN_BRACE

import android.animation.Animator
import android.animation.ObjectAnimator
import android.annotation.TargetApi
import android.os.Build
import android.view.View
import android.view.ViewAnimationUtils

object AnimationHelper {

    @JvmStatic fun createAlphaAnimator(view: View, startAlpha: Float, endAlpha: Float, duration: Int): Animator =
        ObjectAnimator.ofFloat(view, "alpha", startAlpha, endAlpha).apply { setDuration(duration.toLong()) }

    /**
     * The circular reveal API exists only from API 21; the annotation only silences lint, so
     * callers must check the SDK level themselves.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP) @JvmStatic fun createCircularRevealAnimator(view: View, centerX: Int, centerY: Int, startRadius: Int, endRadius: Int, duration: Int): Animator =
        ViewAnimationUtils.createCircularReveal(view, centerX, centerY, startRadius.toFloat(), endRadius.toFloat()).apply { setDuration(duration.toLong()) }

    @JvmStatic fun createScaleYAnimator(view: View, pivotX: Int, pivotY: Int, startScale: Float, endScale: Float, duration: Int): Animator {
        // The pivot is written to the view at once, not when the animation starts, so it also
        // changes any scale the view already has.
        view.pivotX = pivotX.toFloat()
        view.pivotY = pivotY.toFloat()
        return ObjectAnimator.ofFloat(view, "scaleY", startScale, endScale).apply { setDuration(duration.toLong()) }
    }

    @JvmStatic fun createScaleXAnimator(view: View, pivotX: Int, pivotY: Int, startScale: Float, endScale: Float, duration: Int): Animator {
        view.pivotX = pivotX.toFloat()
        view.pivotY = pivotY.toFloat()
        return ObjectAnimator.ofFloat(view, "scaleX", startScale, endScale).apply { setDuration(duration.toLong()) }
    }
}
