/*
 * Holds a popup's styling values (colors, border sizes, font settings and title weight) and lets
 * Android pass them between components through a Parcel. writeToParcel writes all 18 properties in
 * declaration order. The secondary constructor reads them back in that same order, and CREATOR
 * calls it to rebuild an instance.
 */
package org.zenvenix.creator.restapi.model.organizationSetting

import android.os.Parcel
import android.os.Parcelable

data class PopupDesignTheme(
    var bgColor: String? = null,
    var stepCountColor: String? = null,
    var borderColor: String? = null,
    var borderWidth: Int = 0,
    var borderRadius: Int = 0,
    var nextBtnBackground: String? = null,
    var nextBtnColor: String? = null,
    var prevBtnBackground: String? = null,
    var prevBtnColor: String? = null,
    var stepTitleColor: String? = null,
    var stepDescColor: String? = null,
    var audioIconColor: String? = null,
    var closeIconColor: String? = null,
    var stepDesFontSize: String? = null,
    var stepDesFontFamily: String? = null,
    var stepTitleFontSize: String? = null,
    var stepTitleFontFamily: String? = null,
    var stepTitleFontWeight: Int = 0,
):Parcelable{
    /**
     * Values are read by position only, so each readString/readInt must match the type and
     * position of the matching write; swapping two reads would put values into the wrong
     * properties. A null string written by writeString comes back as null.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readInt()
    ) {
    }

    /**
     * This sequence is the wire format: a new property needs a write here and a read in the
     * constructor at the same position.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(bgColor)
        parcel.writeString(stepCountColor)
        parcel.writeString(borderColor)
        parcel.writeInt(borderWidth)
        parcel.writeInt(borderRadius)
        parcel.writeString(nextBtnBackground)
        parcel.writeString(nextBtnColor)
        parcel.writeString(prevBtnBackground)
        parcel.writeString(prevBtnColor)
        parcel.writeString(stepTitleColor)
        parcel.writeString(stepDescColor)
        parcel.writeString(audioIconColor)
        parcel.writeString(closeIconColor)
        parcel.writeString(stepDesFontSize)
        parcel.writeString(stepDesFontFamily)
        parcel.writeString(stepTitleFontSize)
        parcel.writeString(stepTitleFontFamily)
        parcel.writeInt(stepTitleFontWeight)
    }

    /**
     * Zero declares that the contents hold no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Naming the companion CREATOR exposes the static field that Android's Parcelable machinery
     * looks up to recreate instances.
     */
    companion object CREATOR : Parcelable.Creator<PopupDesignTheme> {
        override fun createFromParcel(parcel: Parcel): PopupDesignTheme {
            return PopupDesignTheme(parcel)
        }

        /**
         * Every slot starts as null.
         */
        override fun newArray(size: Int): Array<PopupDesignTheme?> {
            return arrayOfNulls(size)
        }
    }
}
