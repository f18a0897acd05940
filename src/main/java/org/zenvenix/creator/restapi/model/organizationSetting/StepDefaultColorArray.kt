/*
 * Holds up to ten optional color strings that Gson fills from a JSON object keyed "0" through "9",
 * and makes them Parcelable for Android.
 */
package org.zenvenix.creator.restapi.model.organizationSetting

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class StepDefaultColorArray(
    @SerializedName("0")
    var color0: String? = null,

    @SerializedName("1")
    var color1: String? = null,

    @SerializedName("2")
    var color2: String? = null,

    @SerializedName("3")
    var color3: String? = null,

    @SerializedName("4")
    var color4: String? = null,

    @SerializedName("5")
    var color5: String? = null,

    @SerializedName("6")
    var color6: String? = null,

    @SerializedName("7")
    var color7: String? = null,

    @SerializedName("8")
    var color8: String? = null,

    @SerializedName("9")
    var color9: String? = null

) : Parcelable {
    /**
     * Reads the ten strings by position into color0 through color9, so changing the property order
     * here without the same change in writeToParcel shifts every later color.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString()
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(color0)
        parcel.writeString(color1)
        parcel.writeString(color2)
        parcel.writeString(color3)
        parcel.writeString(color4)
        parcel.writeString(color5)
        parcel.writeString(color6)
        parcel.writeString(color7)
        parcel.writeString(color8)
        parcel.writeString(color9)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Android looks up a static field named CREATOR to rebuild instances from a Parcel.
     */
    companion object CREATOR : Parcelable.Creator<StepDefaultColorArray> {
        override fun createFromParcel(parcel: Parcel): StepDefaultColorArray {
            return StepDefaultColorArray(parcel)
        }

        override fun newArray(size: Int): Array<StepDefaultColorArray?> {
            return arrayOfNulls(size)
        }
    }
}
