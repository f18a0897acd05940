/*
 * Holds a tour's settings as a Gson-mapped data class, where each @SerializedName ties a property
 * to its JSON key, including mixed snake_case and camelCase keys such as stepDelayTime. Nested
 * settings objects are created by default, except beacon, languageSettings and
 * mobileNotificationSettings, which start null.
 */
package org.zenvenix.creator.restapi.model.tourSettings

import com.google.gson.annotations.SerializedName

data class TourSettings(
    @SerializedName("beacon")
    var beacon: Beacon? = null,
    @SerializedName("tour_type")
    var tourType: String? = "mobile",
    @SerializedName("selected_tour_type")
    var selectedTourType: String? = "inapp",
    @SerializedName("process_ppt")
    var processPpt: ProcessPpt? = ProcessPpt(),
    @SerializedName("slideshow_mode")
    var slideshowMode: Boolean? = false,
    @SerializedName("guide_tracking")
    var guideTracking: Boolean? = false,
    @SerializedName("stepDelayTime")
    var stepDelayTime: String? = "Select",
    @SerializedName("rules")
    var rules: List<Any>? = listOf(),
    @SerializedName("overlay_rules")
    var overlayRules: List<Any>? = listOf(),
    @SerializedName("video_settings")
    var videoSettings: VideoSettings? = VideoSettings(),
    @SerializedName("show_title_slide")
    var showTitleSlide: Boolean? = true,
    @SerializedName("show_slide")
    var showSlide: Boolean? = true,
    @SerializedName("show_video_subtitle")
    var showVideoSubtitle: Boolean? = true,
    @SerializedName("add_video_animation")
    var addVideoAnimation: Boolean? = true,
    @SerializedName("language_settings")
    var languageSettings: LanguageSettings? = null,
    @SerializedName("step_settings")
    var stepSettings: StepSettings? = StepSettings(),
    @SerializedName("onboarding_tour_type")
    var onboardingTourType: String? = "single_screen",
    @SerializedName("play_structure")
    var playStructure: List<Any>? = listOf(),
    @SerializedName("downloadGuideFiles")
    var downloadGuideFiles: DownloadGuideFiles? = DownloadGuideFiles(),
    @SerializedName("redirectionUrl")
    var redirectionUrl: String? = "",
    @SerializedName("org_role")
    var orgRole: List<Any>? = listOf(),
    @SerializedName("country")
    var country: List<Any>? = listOf(),
    @SerializedName("city")
    var city: List<Any>? = listOf(),
    @SerializedName("version")
    var version : String? = "",
    var tutorialTourType : String? = "",
    var  mobileNotificationSettings : MobileNotificationSetting? = null

)
