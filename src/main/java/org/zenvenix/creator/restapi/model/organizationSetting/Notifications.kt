/*
 * Wraps one optional notification theme colour string so it can travel through an Android Parcel.
 */
package org.zenvenix.creator.restapi.model.organizationSetting

import android.os.Parcel
import android.os.Parcelable

data class Notifications(var notifThemeColor : String? = null) : Parcelable{
    /**
     * The string read back may be null, which fits the nullable property, so a colour that was
     * never set comes back unset.
     */
    constructor(parcel: Parcel) : this(parcel.readString()) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(notifThemeColor)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Notifications> {
        override fun createFromParcel(parcel: Parcel): Notifications {
            return Notifications(parcel)
        }

        override fun newArray(size: Int): Array<Notifications?> {
            return arrayOfNulls(size)
        }
    }
}
