/*
 * Stateless view helpers: one turns an alignment word into an Android Gravity constant, the other
 * loads a drawable and tints it with a single colour.
 */
package org.zenvenix.creator.restapi.model

import android.content.Context
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.Drawable
import android.view.Gravity

import androidx.core.content.ContextCompat

object DrawingUtils {

    /**
     * Matching is exact and case-sensitive, so "Left" or "justify" falls through to CENTER.
     */
    fun getTextAlign(alignment: String): Int {
        when (alignment) {
            "left" -> return Gravity.LEFT
            "center" -> return Gravity.CENTER
            "right" -> return Gravity.RIGHT
        }
        return Gravity.CENTER
    }

    fun getOrgColorDrawable(context: Context?, drawableId: Int, color: Int):Drawable? {
        val drawable = ContextCompat.getDrawable(context!!, drawableId)
        drawable?.colorFilter = PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN)
        return drawable
    }
}
