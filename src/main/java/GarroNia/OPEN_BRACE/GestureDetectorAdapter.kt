/*
 * Forwards single-tap, long-press and double-tap gestures from an Android GestureDetector to a
 * simpler listener that receives no event details.
 */
package GarroNia.OPEN_BRACE

import android.view.GestureDetector
import android.view.MotionEvent

class GestureDetectorAdapter(private var gestureEventListener: GestureEventListener) :
    GestureDetector.SimpleOnGestureListener() {
    /**
     * Runs only once a double tap is ruled out; returning true marks the event as consumed.
     */
    override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
        gestureEventListener.onSingleTap()
        return true
    }

    override fun onLongPress(e: MotionEvent) {
        gestureEventListener.onLongPress()
    }

    override fun onDoubleTap(e: MotionEvent): Boolean {
        gestureEventListener.onDoubleTap()
        return true
    }

    interface GestureEventListener {
        fun onSingleTap()
        fun onLongPress()
        fun onDoubleTap()
    }
}
