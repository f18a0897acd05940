/*
 * Stores a chat icon's width and height as whole numbers, both zero by default, and lets Android
 * pass them between components through a Parcel.
 */
package org.zenvenix.creator.restapi.model.organizationSetting

import android.os.Parcel
import android.os.Parcelable

data class ChatIconSize(var chatIconWidth: Int = 0, var chatIconHeight: Int = 0) :
    Parcelable {
    constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readInt()
    )

    /**
     * Width goes in before height, and the Parcel constructor reads them back in that same order;
     * swapping either side would exchange the two values.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(chatIconWidth)
        parcel.writeInt(chatIconHeight)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<ChatIconSize> {
        override fun createFromParcel(parcel: Parcel): ChatIconSize {
            return ChatIconSize(parcel)
        }

        override fun newArray(size: Int): Array<ChatIconSize?> {
            return arrayOfNulls(size)
        }
    }
}
