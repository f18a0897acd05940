/*
 * Holds a widget icon's width and height, both defaulting to 0, and makes them Parcelable. With no
 * SerializedName annotations, Gson uses the property names as JSON keys.
 */
package org.zenvenix.creator.restapi.model.organizationSetting

import android.os.Parcel
import android.os.Parcelable

data class WidgetIconSize(
    var widgetIconWidth: Int = 0,
    var widgetIconHeight: Int = 0,
) : Parcelable {
    /**
     * Reads width then height, the same order writeToParcel uses.
     */
    constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readInt()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(widgetIconWidth)
        parcel.writeInt(widgetIconHeight)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<WidgetIconSize> {
        override fun createFromParcel(parcel: Parcel): WidgetIconSize {
            return WidgetIconSize(parcel)
        }

        override fun newArray(size: Int): Array<WidgetIconSize?> {
            return arrayOfNulls(size)
        }
    }
}
