/*
 * A FrameLayout that hands touch interception and consumption to a pluggable TouchInterceptor. The
 * default interceptor answers false, so standard FrameLayout handling applies.
 * requestDisallowInterceptTouchEvent forwards the request up the hierarchy and also records it.
 * The recorded flag is passed to the interceptor and overrides any interception it asks for. A map
 * of views found by id lets repeated lookups skip findViewById.
 */
package org.zenvenix.creator.util

import android.annotation.TargetApi
import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout

class InterceptTouchFrameLayout : FrameLayout {
    interface TouchInterceptor {
        fun interceptTouch(
            layout: InterceptTouchFrameLayout?,
            event: MotionEvent?,
            disallowIntercept: Boolean
        ): Boolean

        fun consumeTouch(view: InterceptTouchFrameLayout?, event: MotionEvent?): Boolean
    }

    class NoOpTouchInterceptor : TouchInterceptor {
        override fun interceptTouch(
            layout: InterceptTouchFrameLayout?,
            event: MotionEvent?,
            disallowIntercept: Boolean
        ): Boolean {
            return false
        }

        override fun consumeTouch(view: InterceptTouchFrameLayout?, event: MotionEvent?): Boolean {
            return false
        }
    }

    val views: MutableMap<Int, View> = mutableMapOf()

    private var interceptor: TouchInterceptor = defaultInterceptor
    private var disallowIntercept = false

    constructor(context: Context?) : super(context!!)
    constructor(context: Context?, attrs: AttributeSet?) : super(context!!, attrs)
    constructor(context: Context?, attrs: AttributeSet?, defStyle: Int) : super(
        context!!,
        attrs,
        defStyle
    )

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(
        context!!,
        attrs,
        defStyleAttr,
        defStyleRes
    )

    /**
     * Records the flag for onInterceptTouchEvent while passing the request to the parent;
     * FrameLayout's own implementation is not called.
     */
    override fun requestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {
        parent.requestDisallowInterceptTouchEvent(disallowIntercept)
        this.disallowIntercept = disallowIntercept
    }

    /**
     * A null argument restores the shared no-op interceptor, so the field is never null.
     */
    fun setOnInterceptTouchEventListener(interceptor: TouchInterceptor?) {
        this.interceptor =
            interceptor ?: defaultInterceptor
    }

    /**
     * The interceptor's answer counts only while interception is not disallowed; otherwise, or
     * when it returns false, FrameLayout decides. For example, interceptor true with
     * disallowIntercept true gives true && false, so the result comes from super.
     */
    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        return interceptor.interceptTouch(this, event, disallowIntercept) && !disallowIntercept
                || super.onInterceptTouchEvent(event)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        return interceptor.consumeTouch(this, event) || super.onTouchEvent(event)
    }

    companion object {
        private val defaultInterceptor: TouchInterceptor =
            NoOpTouchInterceptor()
    }


    /**
     * Clears the cache of looked-up views
     */
    fun clearViews(){
        views.clear()
    }

    /**
     * Returns the cached view, or looks it up and caches it when found. A missing id is not
     * cached, so each later call searches again. Entries remain until clearViews, even if the view
     * leaves the layout.
     */
    fun findCachedView(viewId: Int): View? {
        return views[viewId] ?: let {
            findViewById<View?>(viewId)?.also {
                views[viewId] = it
            }
        }
    }
}
