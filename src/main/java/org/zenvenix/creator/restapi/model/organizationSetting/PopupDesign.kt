/*
 * Describes a popup design as a type string plus three optional themes: default, classic and
 * current. It can be sent through an Android Parcel.
 */
package org.zenvenix.creator.restapi.model.organizationSetting

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

/**
 * Gson fills mydefault from the JSON key "default", as set by the annotation.
 */
data class PopupDesign(var type: String? = null, @SerializedName("default") var mydefault: PopupDesignTheme?  = null, var classic : PopupDesignTheme? = null , var current: PopupDesignTheme? = null) : Parcelable{
    /**
     * Fields are read in the order writeToParcel writes them: type, then default, classic and
     * current. The PopupDesignTheme class loader lets each nested theme be rebuilt, and a theme
     * written as null reads back as null.
     */
    constructor(parcel: Parcel) : this(parcel.readString(),
        parcel.readParcelable(PopupDesignTheme::class.java.classLoader),
        parcel.readParcelable(PopupDesignTheme::class.java.classLoader),
        parcel.readParcelable(PopupDesignTheme::class.java.classLoader)) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(type)
        parcel.writeParcelable(mydefault, flags)
        parcel.writeParcelable(classic, flags)
        parcel.writeParcelable(current, flags)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<PopupDesign> {
        override fun createFromParcel(parcel: Parcel): PopupDesign {
            return PopupDesign(parcel)
        }

        override fun newArray(size: Int): Array<PopupDesign?> {
            return arrayOfNulls(size)
        }
    }
}
