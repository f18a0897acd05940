/*
 * Describes one tour step with every value held as a String, ids and step_order included;
 * Serializable lets a whole step go through Java serialization.
 */
package org.zenvenix.creator.restapi.model

import java.io.Serializable

import kotlin.jvm.JvmField

data class TourSteps(
    @JvmField var step_id: String,
    @JvmField var tour_id: String,
    @JvmField var application_id: String,
    @JvmField var image_url: String,
    var image_path: String,
    @JvmField var step_title: String,
    @JvmField var step_order: String,
    @JvmField var step_description: String,
    @JvmField var screen_url: String,
    @JvmField var step_settings: String,
    @JvmField var step_audio_text: String,
    @JvmField var step_audio: String,
    @JvmField var step_type: String,
    @JvmField var step_screen: String,
    @JvmField var step_image: String,
    var step_video: String,
    @JvmField var step_video_url: String,
):Serializable
