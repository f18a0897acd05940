/*
 * A full-screen, untitled dialog with a white background that shows the
 * ipsdk_trimmer_progress_dialog layout and cannot be cancelled by the user.
 */
package org.zenvenix.creator.feature.videoTrimmer

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window

import org.zenvenix.creator.R

/**
 * A null context throws at the !! before the dialog is built.
 */
class CustomProgressView @SuppressLint("InflateParams") constructor(context: Context?) :
    Dialog(context!!) {
    init {
        val view: View =
            LayoutInflater.from(context!!).inflate(R.layout.ipsdk_trimmer_progress_dialog, null)
        // This must run before setContentView, because Android rejects window feature requests
        // once content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window!!.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
        )
        window!!.setBackgroundDrawable(ColorDrawable(Color.WHITE))
        // Back press and outside touches do not close it, so whoever shows it must call dismiss.
        setCancelable(false)
        setContentView(view)
    }
}
