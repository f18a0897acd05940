/*
 * A settings record for an organization's customization, covering slides, widget icon, feedback,
 * player, notifications, chat icon and guide features. Gson fills it from JSON, and it is also
 * sent through Android Parcels. The secondary constructor rebuilds an instance by reading values
 * in one fixed order, and writeToParcel writes them in that same order. Any field added, removed
 * or reordered must change both places together.
 */
package org.zenvenix.creator.restapi.model.organizationSetting

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class ICSDKOrgCustomizationSettings(
        @SerializedName("first_slide_text")
        var firstSlideText: String? = null,

        @SerializedName("first_slide")
        var firstSlide: String? = null,

        @SerializedName("last_slide_text")
        var lastSlideText: String? = null,

        @SerializedName("copyright_text")
        var copyrightText: String? = null,

        @SerializedName("last_slide")
        var lastSlide: String? = null,

        @SerializedName("widget_icon_path")
        var widgetIconPath: String? = null,

        @SerializedName("dual_auth")
        var dualAuth: String? = null,

        var version: String? = null,

        var fqdn: String? = null,

        var popupDesign: PopupDesign? = null,

        var tutorialBgColor: String? = null,

        @SerializedName("feedback_type")
        var feedbackType: String? = null,

        @SerializedName("feedback_email")
        var feedbackEmail: String? = null,

        @SerializedName("feedback_url")
        var feedbackUrl: String? = null,

        var showWidgetIcon: Boolean = false,

        var widgetIconPos: String? = null,

        var showWidgetIconRight: Boolean = false,

        var showWidgetIconBottom: Boolean = false,

        @SerializedName("widget_icon_pos")
        var widgetIconPosObj: WidgetIconPos? = null,

        var logo: String? = null,

        @SerializedName("watermarkVideo")
        var watermark_video: String? = null,

        @SerializedName("chatIconPath")
        var chat_icon_path: String? = null,

        @SerializedName("hide_widget_if_noguide")
        var hideWidgetIfNoguide: Boolean = false,

        @SerializedName("widget_icon_zindex")
        var widgetIconZIndex: String? = null,

        var notificationDelay: Int = 0,

        @SerializedName("guide_count_on_widget")
        var guideCountOnWidget: Boolean = false,

        @SerializedName("keep_player_panel_open")
        var keepPlayerPanelOpen: Boolean = false,

        @SerializedName("guide_count_widget_color")
        var guideCountWidgetColor: String? = null,

        var notificationsTime: Int = 0,

        var playAudio: Any? = null,

        var hideBrandLogo: Any? = null,

        var userLabels: UserLabels? = null,

        var selectorStyle: SelectorStyle? = null,

        var tooltipColor: String? = null,

        var stepPopupWidth: Int = 0,

        @SerializedName("logo_id")
        var logoId: String? = null,

        var guideMeSetting: Any? = null,

        var showMeSetting: Any? = null,

        var testMeSetting: Boolean = false,

        var doitforme: Boolean = false,

        var vLab: Boolean = false,

        var giphy: Boolean = false,

        var video: Boolean = false,

        var slideshow: Boolean = false,

        var notifications: Notifications? = null,

        var defaultPlayAction: String? = null,

        var isMiniPlayer: Boolean = false,

        var stepDefaultColorArray: StepDefaultColorArray? = null,

        var tooltipTheme: Any? = null,

        var widgetIconType: String? = null,

        var widgetIconSize: WidgetIconSize? = null,

        var chatIconType: String? = null,

        var chatIconSize: ChatIconSize? = null,

        @SerializedName("all_guide")
        var allGuide: Boolean = false,

        var defaultGuideView: Boolean = false
) : Parcelable {
    // Arguments are positional, so each read must line up with the matching primary-constructor
    // parameter and with the write at the same position in writeToParcel. A byte read as 1 becomes
    // true, and any nonzero byte becomes true. The byte reads at the positions of the Any?
    // parameters store a Boolean into those fields.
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
            parcel.readParcelable(PopupDesign::class.java.classLoader),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readByte() != 0.toByte(),
            parcel.readString(),
            parcel.readByte() != 0.toByte(),
            parcel.readByte() != 0.toByte(),
            parcel.readParcelable(WidgetIconPos::class.java.classLoader),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readByte() != 0.toByte(),
            parcel.readString(),
            parcel.readInt(),
            parcel.readByte() != 0.toByte(),
            parcel.readByte() != 0.toByte(),
            parcel.readString(),
            parcel.readInt(),
            parcel.readByte() != 0.toByte(),
            parcel.readByte() != 0.toByte(),
            parcel.readParcelable(UserLabels::class.java.classLoader),
            parcel.readParcelable(SelectorStyle::class.java.classLoader),
            parcel.readString(),
            parcel.readInt(),
            parcel.readString(),
            parcel.readByte() != 0.toByte(),
            parcel.readByte() != 0.toByte(),
            parcel.readByte() != 0.toByte(),
            parcel.readByte() != 0.toByte(),
            parcel.readByte() != 0.toByte(),
            parcel.readByte() != 0.toByte(),
            parcel.readByte() != 0.toByte(),
            parcel.readByte() != 0.toByte(),
            parcel.readParcelable(Notifications::class.java.classLoader),
            parcel.readString(),
            parcel.readByte() != 0.toByte(),
            parcel.readParcelable(StepDefaultColorArray::class.java.classLoader),
            parcel.readByte() != 0.toByte(),
            parcel.readString(),
            parcel.readParcelable(WidgetIconSize::class.java.classLoader),
            parcel.readString(),
            parcel.readParcelable(ChatIconSize::class.java.classLoader),
            parcel.readByte() != 0.toByte(),
            parcel.readByte() != 0.toByte()) {
    }

    // The order of writes is the wire format: the constructor reads fields back purely by
    // sequence. One missing or extra write shifts every later read onto the wrong type or value.
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(firstSlideText)
        parcel.writeString(firstSlide)
        parcel.writeString(lastSlideText)
        parcel.writeString(copyrightText)
        parcel.writeString(lastSlide)
        parcel.writeString(widgetIconPath)
        parcel.writeString(dualAuth)
        parcel.writeString(version)
        parcel.writeString(fqdn)
        // writeParcelable also records null, so a null popupDesign reads back as null instead of
        // breaking the following reads. The same holds for the other nested objects.
        parcel.writeParcelable(popupDesign, flags)
        parcel.writeString(tutorialBgColor)
        parcel.writeString(feedbackType)
        parcel.writeString(feedbackEmail)
        parcel.writeString(feedbackUrl)
        // Booleans are sent as one byte: 1 for true, 0 for false.
        parcel.writeByte(if (showWidgetIcon) 1 else 0)
        parcel.writeString(widgetIconPos)
        parcel.writeByte(if (showWidgetIconRight) 1 else 0)
        parcel.writeByte(if (showWidgetIconBottom) 1 else 0)
        // The nested object and the plain widgetIconPos string are separate fields and are both
        // sent.
        parcel.writeParcelable(widgetIconPosObj, flags)
        parcel.writeString(logo)
        parcel.writeString(watermark_video)
        parcel.writeString(chat_icon_path)
        parcel.writeByte(if (hideWidgetIfNoguide) 1 else 0)
        parcel.writeString(widgetIconZIndex)
        // Ints are written as they are, so a zero default stays zero after a round trip.
        parcel.writeInt(notificationDelay)
        parcel.writeByte(if (guideCountOnWidget) 1 else 0)
        parcel.writeByte(if (keepPlayerPanelOpen) 1 else 0)
        parcel.writeString(guideCountWidgetColor)
        parcel.writeInt(notificationsTime)
        // The untyped settings are read back as boolean bytes
        parcel.writeByte(if (playAudio == true) 1 else 0)
        // As with playAudio, only an actual Boolean true writes 1. Any other value, including
        // null, a string or a parsed JSON object, writes 0 and reads back as false.
        parcel.writeByte(if (hideBrandLogo == true) 1 else 0)
        parcel.writeParcelable(userLabels, flags)
        parcel.writeParcelable(selectorStyle, flags)
        parcel.writeString(tooltipColor)
        parcel.writeInt(stepPopupWidth)
        parcel.writeString(logoId)
        // guideMeSetting and showMeSetting follow the same Boolean-true rule. They sit just before
        // the run of typed Boolean flags, and the constructor reads them in that order.
        parcel.writeByte(if (guideMeSetting == true) 1 else 0)
        parcel.writeByte(if (showMeSetting == true) 1 else 0)
        // These six flags, from testMeSetting to slideshow, form a block of single bytes. The
        // constructor reads them as the last six of eight consecutive byte reads.
        parcel.writeByte(if (testMeSetting) 1 else 0)
        parcel.writeByte(if (doitforme) 1 else 0)
        parcel.writeByte(if (vLab) 1 else 0)
        parcel.writeByte(if (giphy) 1 else 0)
        parcel.writeByte(if (video) 1 else 0)
        parcel.writeByte(if (slideshow) 1 else 0)
        parcel.writeParcelable(notifications, flags)
        parcel.writeString(defaultPlayAction)
        parcel.writeByte(if (isMiniPlayer) 1 else 0)
        parcel.writeParcelable(stepDefaultColorArray, flags)
        // tooltipTheme is reduced to one byte as well, so any non-Boolean theme value comes back
        // as false.
        parcel.writeByte(if (tooltipTheme == true) 1 else 0)
        parcel.writeString(widgetIconType)
        parcel.writeParcelable(widgetIconSize, flags)
        parcel.writeString(chatIconType)
        parcel.writeParcelable(chatIconSize, flags)
        parcel.writeByte(if (allGuide) 1 else 0)
        // The final byte. The constructor's last read matches it.
        parcel.writeByte(if (defaultGuideView) 1 else 0)
    }

    // Returns 0, which tells the platform the parcel holds no file descriptors.
    override fun describeContents(): Int {
        return 0
    }

    // Naming the companion CREATOR exposes it as the static CREATOR field that Android looks up to
    // rebuild instances from a Parcel.
    companion object CREATOR : Parcelable.Creator<ICSDKOrgCustomizationSettings> {
        override fun createFromParcel(parcel: Parcel): ICSDKOrgCustomizationSettings {
            // Hands off to the Parcel constructor, which consumes the fields in write order.
            return ICSDKOrgCustomizationSettings(parcel)
        }

        override fun newArray(size: Int): Array<ICSDKOrgCustomizationSettings?> {
            // Slots start as null, which matches the nullable element type the platform expects
            // for arrays of parcelables.
            return arrayOfNulls(size)
        }
    }

}
