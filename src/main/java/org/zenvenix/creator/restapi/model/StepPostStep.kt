/*
 * Holds a step as returned after posting, with every value, numbers included, typed as a nullable
 * String, plus fields the request body lacks, such as paths, URLs, organization, application and
 * creation date.
 */
package org.zenvenix.creator.restapi.model

class StepPostStep {

	var step_id: String? = null
	var tour_id: String? = null
	var step_title: String? = null
	var step_image: String? = null
	var step_description: String? = null
	var step_type: String? = null
	var step_settings: String? = null
	var step_screen: String? = null
	var step_url: String? = null
	var step_audio: String? = null
	var step_video: String? = null
	var step_audio_text: String? = null
	var step_thumbnail: String? = null
	var step_order: String? = null
	var creation_date: String? = null
	var organization_id: String? = null
	var video_path: String? = null
	var thumbnail_path: String? = null
	var image_path: String? = null
	var screen_path: String? = null
	var application_id: String? = null
	var image_url: String? = null
	var screen_url: String? = null
	var step_video_url: String? = null
	var thumbnail_url: String? = null
}
