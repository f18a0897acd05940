/*
 * When the image loader delivers a bitmap, hides the progress bar and then checks whether the step
 * media view is still found under the host activity's content root. Only then does it show the
 * bitmap and start the shared audio player on the audio URL; otherwise the bitmap is dropped.
 */
package org.zenvenix.creator.feature

import android.graphics.Bitmap
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.appcompat.widget.AppCompatImageView
import GarroNia.OPEN_BRACE.AudioPlayer
import GarroNia.OPEN_BRACE.Constants
import GarroNia.OPEN_BRACE.ImageLoader

class BitmapLoadCallback(
    private val bar: ProgressBar,
    private val service: IPSDKPlayerService,
    private val imageView: AppCompatImageView,
    private val audioUrl: String
) : ImageLoader.ImageLoadCallback {

    override fun onBitmapLoaded(bitmap: Bitmap) {
        bar.visibility = View.GONE
        val content: ViewGroup? = service.viewHost?.rootView?.findViewById<ViewGroup>(android.R.id.content)
        if (content?.findViewById<View>(Constants.STEP_MEDIA_VIEW_ID) != null) {
            imageView.setImageBitmap(bitmap)
            AudioPlayer.getOrCreateInstance(service.viewHost!!.currentActivity)?.play(audioUrl)
        }
    }
}
