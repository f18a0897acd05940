/*
 * Shows the progress bar while playback buffers and hides it on ready, ended or idle; a null bar
 * makes every call do nothing.
 */
package org.zenvenix.creator.feature

import android.view.View
import android.widget.ProgressBar
import GarroNia.OPEN_BRACE.PlaybackListener
import GarroNia.OPEN_BRACE.SdkUiHelper
import timber.log.Timber

class ProgressVisibilityListener(private val bar: ProgressBar?) : PlaybackListener {
    override fun onBuffering() {
        try {
            bar?.visibility = View.VISIBLE
        } catch (e: Exception) {
            // Exceptions from changing visibility are swallowed, and logged only when debug
            // logging is on.
            if (SdkUiHelper.debugLogging) Timber.e(e)
        }
    }

    override fun onReady() {
        try {
            bar?.visibility = View.GONE
        } catch (e: Exception) {
            if (SdkUiHelper.debugLogging) Timber.e(e)
        }
    }

    override fun onEnded() {
        bar?.visibility = View.GONE
    }

    override fun onIdle() {
        bar?.visibility = View.GONE
    }
}
