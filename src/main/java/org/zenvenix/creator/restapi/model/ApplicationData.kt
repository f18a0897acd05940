/*
 * One application from the REST API. Gson fills it from snake_case keys, and it can be written to
 * and rebuilt from a Parcel. Flags such as is_active and is_default arrive as strings, not
 * booleans. The Parcel constructor and writeToParcel must handle the fields in the same order, and
 * CREATOR links them for anything that unparcels this type.
 */
package org.zenvenix.creator.restapi.model

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

import org.zenvenix.creator.restapi.model.organizationSetting.ICSDKOrgCustomizationSettings

class ApplicationData() : Parcelable {
    @SerializedName("application_id")
    var application_id: String? = null

    @SerializedName("organization_id")
    var organization_id: String? = null

    @SerializedName("title")
    var title: String? = null

    @SerializedName("description")
    var description: String? = null

    @SerializedName("image_id")
    var image_id: String? = null

    @SerializedName("settings")
    var settings: String? = null

    @SerializedName("is_active")
    var is_active: String? = null

    @SerializedName("creation_date")
    var creation_date: String? = null

    @SerializedName("modification_date")
    var modification_date: String? = null

    @SerializedName("is_default")
    var is_default: String? = null

    @SerializedName("image_path")
    var image_path: String? = null

    @SerializedName("name")
    var name: String? = null

    @SerializedName("image_url")
    var image_url: String? = null

    @SerializedName("mobile_app_id")
    var mobileAppId: String? = null
    /**
     * Has no SerializedName, so Gson would use the key isSelected. It is parcelled like the other
     * fields.
     */
    var isSelected = false

    @SerializedName("appCustomizationSettings")
    var appCustomizationSettings: ICSDKOrgCustomizationSettings? = null

    /**
     * A Parcel has no keys. Each read here must match the write at the same position in
     * writeToParcel, or later fields get shifted values. A new field needs a matching spot in both
     * methods.
     */
    constructor(parcel: Parcel) : this() {
        application_id = parcel.readString()
        organization_id = parcel.readString()
        title = parcel.readString()
        description = parcel.readString()
        image_id = parcel.readString()
        settings = parcel.readString()
        is_active = parcel.readString()
        creation_date = parcel.readString()
        modification_date = parcel.readString()
        is_default = parcel.readString()
        image_path = parcel.readString()
        name = parcel.readString()
        image_url = parcel.readString()
        mobileAppId = parcel.readString()
        // Stored as a single byte: 1 reads back as true and 0 as false.
        isSelected = parcel.readByte() != 0.toByte()
        // The class loader lets the Parcel find the nested type's CREATOR. A null written value
        // reads back as null.
        appCustomizationSettings = parcel.readParcelable(ICSDKOrgCustomizationSettings::class.java.classLoader)
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(application_id)
        parcel.writeString(organization_id)
        parcel.writeString(title)
        parcel.writeString(description)
        parcel.writeString(image_id)
        parcel.writeString(settings)
        parcel.writeString(is_active)
        parcel.writeString(creation_date)
        parcel.writeString(modification_date)
        parcel.writeString(is_default)
        parcel.writeString(image_path)
        parcel.writeString(name)
        parcel.writeString(image_url)
        parcel.writeString(mobileAppId)
        // The boolean is written as byte 1 or 0, which the constructor turns back into a boolean.
        parcel.writeByte((if (isSelected) 1 else 0).toByte())
        parcel.writeParcelable(appCustomizationSettings, flags)
    }

    /**
     * 0 declares that the parcel holds no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * The companion must be named CREATOR, because Android looks up a static field with that name
     * to rebuild parcelled objects.
     */
    companion object CREATOR : Parcelable.Creator<ApplicationData> {
        override fun createFromParcel(parcel: Parcel): ApplicationData {
            return ApplicationData(parcel)
        }

        /**
         * Returns a null-filled array of the requested size for the caller to fill.
         */
        override fun newArray(size: Int): Array<ApplicationData?> {
            return arrayOfNulls(size)
        }
    }
}
