/*
 * Holds a selector's border color and width, and makes them Parcelable so Android can pass them
 * between components.
 */
package org.zenvenix.creator.restapi.model.organizationSetting

import android.os.Parcel
import android.os.Parcelable

data class SelectorStyle(
    var borderColor: String? = null,

    var borderWidth: Int = 0
) : Parcelable {
    /**
     * Reads the string and then the int, in the same order writeToParcel writes them, so a null
     * borderColor comes back as null.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readInt()
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(borderColor)
        parcel.writeInt(borderWidth)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<SelectorStyle> {
        override fun createFromParcel(parcel: Parcel): SelectorStyle {
            return SelectorStyle(parcel)
        }

        override fun newArray(size: Int): Array<SelectorStyle?> {
            return arrayOfNulls(size)
        }
    }

}
