/*
 * Holds text, image and recorded-audio settings for a tour's first and last slides, with each
 * property mapped by Gson to a snake_case JSON key through @SerializedName.
 */
package org.zenvenix.creator.restapi.model.tourSettings

import com.google.gson.annotations.SerializedName

/**
 * Because every parameter has a default, Kotlin generates a no-argument constructor, so keys
 * missing from the JSON keep their defaults: tourType stays "mobile" and the other properties stay
 * null.
 */
data class VideoSettings(
    @SerializedName("tour_type")
    var tourType: String? = "mobile",
    @SerializedName("first_slide_text")
    var firstSlideText: String? = null,
    @SerializedName("first_slide_recorded_audio")
    var firstSlideRecordedAudio: Boolean? = null,
    @SerializedName("first_slide_recorded_audio_url")
    var firstSlideRecordedAudioUrl: String? = null,
    @SerializedName("first_slide_img")
    var firstSlideImg: String? = null,
    @SerializedName("last_slide_text")
    var lastSlideText: String? = null,
    @SerializedName("last_slide_recorded_audio")
    var lastSlideRecordedAudio: Boolean? = null,
    @SerializedName("last_slide_recorded_audio_url")
    var lastSlideRecordedAudioUrl: String? = null,
    @SerializedName("last_slide_img")
    var lastSlideImg: String? = null
)
