/*
 * A singleton that can be passed wherever a (View) -> Unit callback is expected; each call logs
 * one fixed Timber debug line and ignores the view.
 */
package org.zenvenix.creator.feature.tooltip.view.service

import android.view.View
import timber.log.Timber

object VisibilityChangeLogger : (View) -> Unit {

    override operator fun invoke(view: View) {
        logVisibilityChanged(view)
    }

    fun logVisibilityChanged(view: View) {
        Timber.d("Test visibility changed")
    }
}
