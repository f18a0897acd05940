/*
 * Finds the window root views belonging to an activity, including other windows whose context
 * unwraps to that activity, by reading the framework's global list of window views through
 * reflection. When reflection fails or nothing matches, the activity's own decor view is the
 * single result, so callers get at least one root.
 */
package org.zenvenix.creator.accessibilityService

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.view.View
import GarroNia.OPEN_BRACE.SdkUiHelper
import timber.log.Timber

class GetRoots private constructor() {

    class RootWindow(val view: View) {
        val isVisible: Boolean
            get() = view.visibility == View.VISIBLE && view.isShown
    }

    fun getRootWindows(activity: Activity): List<RootWindow> {
        val roots = ArrayList<RootWindow>()
        try {
            val globalClass = Class.forName("android.view.WindowManagerGlobal")
            val global = globalClass.getMethod("getInstance").invoke(null)
            val viewsField = globalClass.getDeclaredField("mViews")
            viewsField.isAccessible = true
            @Suppress("UNCHECKED_CAST")
            val views = viewsField.get(global) as List<View>
            // Iterates over a copy, so windows added or removed meanwhile do not disturb the loop.
            for (view in ArrayList(views)) {
                if (view === activity.window.decorView || ownerActivity(view.context) === activity) {
                    roots.add(RootWindow(view))
                }
            }
        } catch (e: Exception) {
            if (SdkUiHelper.debugLogging) Timber.e("Exception caught in getRootWindows %s", e.message)
        }
        if (roots.isEmpty()) roots.add(RootWindow(activity.window.decorView))
        return roots
    }

    private fun ownerActivity(context: Context?): Activity? {
        var current = context
        // Unwraps ContextWrapper layers until an Activity appears; a chain that ends without one
        // yields null.
        while (current is ContextWrapper) {
            if (current is Activity) return current
            current = current.baseContext
        }
        return null
    }

    companion object {
        @JvmStatic
        val instance = GetRoots()
    }
}
