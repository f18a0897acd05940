package org.zenvenix.creator.feature

import android.view.View
import android.widget.ProgressBar
import GarroNia.OPEN_BRACE.DialogListener
import GarroNia.OPEN_BRACE.SdkUiHelper
import timber.log.Timber

class ProgressVisibilityListener(private val bar: ProgressBar?) : DialogListener {
    override fun onPrimaryAction() {
        try {
            bar?.visibility = View.VISIBLE
        } catch (e: Exception) {
            if (SdkUiHelper.debugLogging) Timber.e(e)
        }
    }

    override fun onSecondaryAction() {
        try {
            bar?.visibility = View.GONE
        } catch (e: Exception) {
            if (SdkUiHelper.debugLogging) Timber.e(e)
        }
    }

    override fun onDismiss() {
        bar?.visibility = View.GONE
    }

    override fun onRetry() {
        bar?.visibility = View.GONE
    }
}
