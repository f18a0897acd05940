/*
 * A ProgressBar whose indeterminate drawable is tinted with the color resource ilsdk_color_accent.
 * Every constructor applies the tint after super, once the drawable from the style and attributes
 * exists.
 */
package org.zenvenix.creator.feature.videoTrimmer

import android.content.Context
import android.graphics.PorterDuff
import android.os.Build
import android.util.AttributeSet
import android.widget.ProgressBar

import androidx.annotation.RequiresApi
import androidx.core.content.ContextCompat

import org.zenvenix.creator.R

class CustomProgress : ProgressBar {

    constructor(context: Context) : super(context) {
        setTintColor(context)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        setTintColor(context)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context, attrs, defStyleAttr
    ) {
        setTintColor(context)
    }

    /**
     * The four-argument ProgressBar constructor exists only from Lollipop, so this one carries the
     * same API floor.
     */
    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(
        context, attrs, defStyleAttr, defStyleRes
    ) {
        setTintColor(context)
    }

    /**
     * MULTIPLY scales each pixel by the color. White areas take the color, and transparent areas
     * stay transparent.
     */
    private fun setTintColor(context: Context) {
        indeterminateDrawable.setColorFilter(
            ContextCompat.getColor(
                context, R.color.ilsdk_color_accent
            ), PorterDuff.Mode.MULTIPLY
        )
    }
}
