/*
 * Holds a set of optional display strings and passes them between Android components as a
 * Parcelable. Each value is written to and read from the Parcel in one fixed order, so the
 * secondary constructor and writeToParcel must change together.
 */
package org.zenvenix.creator.restapi.model.organizationSetting

import android.os.Parcel
import android.os.Parcelable

data class UserLabels (
  var guideMe: String? = null,
  var showMe: String? = null,
  var testMe: String? = null,
  var vLab: String? = null,
  var doItForMe: String? = null,
  var miniPlayerHelp: String? = null,
  var userNotFollowingGuideMessage: String? = null,
  var maintenanceMessage: String? = null,
  var serviceErrorMessage: String? = null,
  var resumeGuideMessage: String? = null,
  var next: String? = null,
  var btnPrev : String? = null
) : Parcelable {
  /**
   * Reads the twelve strings in the same order writeToParcel writes them. Reordering, adding or
   * removing a field on only one side shifts every later value into the wrong property.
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
    parcel.readString(),
    parcel.readString(),
    parcel.readString()
  ) {
  }

  /**
   * Null fields are written as null strings and come back as null; flags is ignored.
   */
  override fun writeToParcel(parcel: Parcel, flags: Int) {
    parcel.writeString(guideMe)
    parcel.writeString(showMe)
    parcel.writeString(testMe)
    parcel.writeString(vLab)
    parcel.writeString(doItForMe)
    parcel.writeString(miniPlayerHelp)
    parcel.writeString(userNotFollowingGuideMessage)
    parcel.writeString(maintenanceMessage)
    parcel.writeString(serviceErrorMessage)
    parcel.writeString(resumeGuideMessage)
    parcel.writeString(next)
    parcel.writeString(btnPrev)
  }

  override fun describeContents(): Int {
    return 0
  }

  /**
   * The name CREATOR lets the Android framework find this factory when rebuilding instances from a
   * Parcel.
   */
  companion object CREATOR : Parcelable.Creator<UserLabels> {
    override fun createFromParcel(parcel: Parcel): UserLabels {
      return UserLabels(parcel)
    }

    override fun newArray(size: Int): Array<UserLabels?> {
      return arrayOfNulls(size)
    }
  }
}
