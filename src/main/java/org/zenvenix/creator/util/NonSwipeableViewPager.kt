/*
 * A ViewPager whose swiping can be switched off. Its touch handlers swallow exceptions thrown by
 * the base pager, and programmatic page changes always jump without smooth scrolling. It also
 * caches views found by id.
 */
package org.zenvenix.creator.util

import GarroNia.OPEN_BRACE.SdkUiHelper
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import androidx.viewpager.widget.ViewPager
import timber.log.Timber

class NonSwipeableViewPager : ViewPager {

    val views: MutableMap<Int, View> = mutableMapOf()

    private var pagingEnabled = true

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {

    }

    /**
     * With paging disabled the event is reported unhandled, so no swipe starts. An exception from
     * the base class also yields false and is logged only when SdkUiHelper.debugLogging is set.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {

        //Added to prevent crash in ViewPager
        return try {
            if (this.pagingEnabled) {
                super.onTouchEvent(event)
            } else false
        } catch (e: Exception) {
            if (SdkUiHelper.debugLogging) {
                Timber.e(" Exception Caught in onTouchEvent " + e.message)
            }
            false
        }

    }

    /**
     * Returning false while paging is disabled leaves touches to the child views instead of the
     * pager taking them.
     */
    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        return try {
            //Added to prevent crash in ViewPager
            if (this.pagingEnabled) {
                super.onInterceptTouchEvent(event)
            } else false
        } catch (e: Exception) {
            if (SdkUiHelper.debugLogging) {
                Timber.e(" Exception Caught in onInterceptTouchEvent " + e.message)
            }
            false
        }

    }

    fun setPagingEnabled(enabled: Boolean) {
        this.pagingEnabled = enabled
    }

    /**
     * Sends the one-argument call to the two-argument form with smoothScroll false, so pages
     * switch without the scroll animation.
     */
    override fun setCurrentItem(item: Int) {
        super.setCurrentItem(item, false)
    }

    /**
     * Clears the cache of looked-up views
     */
        fun clearViews(){
            views.clear()
        }

    /**
     * Caches views found by id; misses are not stored, and entries last until clearViews.
     */
    fun findCachedView(viewId: Int): View? {
        return views[viewId] ?: let {
            findViewById<View?>(viewId)?.also {
                views[viewId] = it
            }
        }
    }


}
