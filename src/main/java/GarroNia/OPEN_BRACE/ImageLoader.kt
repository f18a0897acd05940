/*
 * Loads bitmaps from http(s) URLs or local file paths on a two-thread pool and delivers them on
 * the main thread into an ImageView, an ImageLoadCallback, or both. Every public load except
 * loadIcon goes through fetch, which decodes off the main thread and posts only successful results
 * back. A null or empty source, a failed decode or an exception produces no callback and leaves
 * the view as it was.
 */
package GarroNia.OPEN_BRACE

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.widget.ImageView
import androidx.annotation.DrawableRes
import java.io.File
import java.net.URL
import java.util.concurrent.Executors
import timber.log.Timber

object ImageLoader {

    /**
     * All four methods default to empty and notifyLoaded calls each of them in turn, so an
     * implementer overrides only the ones it needs.
     */
    interface ImageLoadCallback {
        fun onBitmapLoaded(bitmap: Bitmap) {}
        fun onLoaded(bitmap: Bitmap) {}
        fun onLoaded() {}
        fun onImageLoaded(bitmap: Bitmap) {}
    }

    /**
     * At most two decodes run at once; further requests wait in the pool's queue.
     */
    private val executor = Executors.newFixedThreadPool(2)
    private val mainHandler = Handler(Looper.getMainLooper())

    fun load(context: Context?, url: String?, imageView: ImageView, callback: ImageLoadCallback) {
        fetch(url) { bitmap ->
            imageView.setImageBitmap(bitmap)
            notifyLoaded(callback, bitmap)
        }
    }

    /**
     * The placeholder shows at once and stays if the fetch fails or the source is null or empty.
     */
    fun load(context: Context?, url: String?, imageView: ImageView, @DrawableRes placeholder: Int) {
        imageView.setImageResource(placeholder)
        fetch(url) { imageView.setImageBitmap(it) }
    }

    fun load(context: Context?, imageView: ImageView, file: File) {
        fetch(file.path) { imageView.setImageBitmap(it) }
    }

    fun loadImage(context: Context?, url: String?, callback: ImageLoadCallback) {
        fetch(url) { notifyLoaded(callback, it) }
    }

    fun loadIcon(context: Context?, @DrawableRes iconRes: Int, imageView: ImageView) {
        // A resource id of 0 means no icon, so the view is left unchanged.
        if (iconRes != 0) imageView.setImageResource(iconRes)
    }

    private fun notifyLoaded(callback: ImageLoadCallback, bitmap: Bitmap) {
        callback.onBitmapLoaded(bitmap)
        callback.onLoaded(bitmap)
        callback.onLoaded()
        callback.onImageLoaded(bitmap)
    }

    // Decodes a URL or a file path off the main thread and hands a decoded bitmap to the main thread
    private fun fetch(source: String?, onLoaded: (Bitmap) -> Unit) {
        if (source.isNullOrEmpty()) return
        executor.execute {
            val bitmap = try {
                if (source.startsWith("http://") || source.startsWith("https://")) {
                    URL(source).openStream().use { BitmapFactory.decodeStream(it) }
                } else {
                    BitmapFactory.decodeFile(source.removePrefix("file://"))
                }
            } catch (e: Exception) {
                if (SdkUiHelper.debugLogging) Timber.e("Image load failed for %s: %s", source, e.message)
                null
            }
            if (bitmap != null) mainHandler.post { onLoaded(bitmap) }
        }
    }
}
