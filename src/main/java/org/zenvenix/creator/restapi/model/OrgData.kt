/*
 * Organization entry with a mutable selection flag, passed between Android components as a
 * Parcelable; the Parcel constructor must read fields in the same order writeToParcel writes them.
 */
package org.zenvenix.creator.restapi.model

import android.os.Parcel
import android.os.Parcelable

data class OrgData(
    val organization_id : String?,
    val name: String?,
    var isSelected: Boolean = false
) : Parcelable {

    /**
     * Any nonzero byte means selected, matching the 1 or 0 written below.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString(),
        parcel.readByte() != 0.toByte()
    ) {
    }
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(organization_id)
        parcel.writeString(name)
        parcel.writeByte(if (isSelected) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The companion object is named CREATOR so Android can rebuild instances from a Parcel.
     */
    companion object CREATOR : Parcelable.Creator<OrgData> {
        override fun createFromParcel(parcel: Parcel): OrgData {
            return OrgData(parcel)
        }

        override fun newArray(size: Int): Array<OrgData?> {
            return arrayOfNulls(size)
        }
    }
}
