/*
 * Holds a widget icon's four edge offsets, its id and a unit string for each edge. Gson maps the
 * snake_case JSON keys onto the fields, and any key missing from the JSON leaves its default of 0
 * or null. Parcelable lets instances travel in Android Parcels, as long as the parcel constructor
 * and writeToParcel keep the same field order.
 */
package org.zenvenix.creator.restapi.model.organizationSetting

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class WidgetIconPos(
    @SerializedName("widget_icon_top_pos") var widgetIconTopPos: Int = 0,
    @SerializedName("widget_icon_bottom_pos") var widgetIconBottomPos: Int = 0,
    @SerializedName("widget_icon_left_pos") var widgetIconLeftPos: Int = 0,
    @SerializedName("widget_icon_right_pos") var widgetIconRightPos: Int = 0,
    @SerializedName("widget_icon_id") var widgetIconId: String? = null,

    // Units for each position
    @SerializedName("widget_icon_top_pos_unit") var widgetIconTopPosUnit: String? = null,
    @SerializedName("widget_icon_bottom_pos_unit") var widgetIconBottomPosUnit: String? = null,
    @SerializedName("widget_icon_left_pos_unit") var widgetIconLeftPosUnit: String? = null,
    @SerializedName("widget_icon_right_pos_unit") var widgetIconRightPosUnit: String? = null
    ) : Parcelable {
    /**
     * Reads four ints, then the id, then the top, bottom, left and right units, exactly as
     * writeToParcel writes them. Reordering either side shifts values into the wrong fields.
     */
    constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readString(),
        parcel.readString(),  // Read units as strings
        parcel.readString(),
        parcel.readString(),
        parcel.readString()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(widgetIconTopPos)
        parcel.writeInt(widgetIconBottomPos)
        parcel.writeInt(widgetIconLeftPos)
        parcel.writeInt(widgetIconRightPos)
        // writeString accepts null, so a null id or unit comes back as null.
        parcel.writeString(widgetIconId)
        parcel.writeString(widgetIconTopPosUnit)
        parcel.writeString(widgetIconBottomPosUnit)
        parcel.writeString(widgetIconLeftPosUnit)
        parcel.writeString(widgetIconRightPosUnit)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Android looks up this companion by the name CREATOR to rebuild instances and arrays.
     */
    companion object CREATOR : Parcelable.Creator<WidgetIconPos> {
        override fun createFromParcel(parcel: Parcel): WidgetIconPos {
            return WidgetIconPos(parcel)
        }

        override fun newArray(size: Int): Array<WidgetIconPos?> {
            return arrayOfNulls(size)
        }
    }
}
