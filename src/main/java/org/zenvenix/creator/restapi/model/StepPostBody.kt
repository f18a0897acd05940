/*
 * Carries the fields sent when posting a step; image, screen and order are Ints here, though
 * StepPostStep returns them as Strings.
 */
package org.zenvenix.creator.restapi.model

import kotlin.jvm.JvmField

class StepPostBody {
	@JvmField
	var step_id: String? = null
	@JvmField
	var tour_id = 0
	@JvmField
	var step_title: String? = null
	@JvmField
	var step_image = 0
	@JvmField
	var step_description: String? = null
	@JvmField
	var step_type: String? = null
	@JvmField
	var step_settings: String? = null
	@JvmField
	var step_screen = 0
	@JvmField
	var step_url: String? = null
	@JvmField
	var step_audio: String? = null
	@JvmField
	var step_audio_text: String? = null
	var step_video_id = 0
	@JvmField
	var step_order = 0
	var platform: String? = null
	var type: String? = null
}
