/*
 * Keeps one shared bitmap and text in a lazily created instance, and getInstance is synchronized
 * so that concurrent first calls create just one.
 */
package GarroNia.OPEN_BRACE

import android.graphics.Bitmap

class ImageHolder private constructor() {
    var bitmap: Bitmap? = null
    var text: String? = null


    companion object {
        private var instance: ImageHolder? = null
        @Synchronized
        fun getInstance(): ImageHolder? {
            if (instance == null) {
                instance = ImageHolder()
            }
            return instance
        }
    }
}
