package org.zenvenix.creator.restapi.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

/**
 * Records timing for one step: its index, id, title, and start and end times, with an optional
 * error type and page URL, and is Serializable.
 */
class StepsDetailData(
	@field:SerializedName("event_end_time") var eventEndTime: Long,
	@field:SerializedName("event_start_time") var eventStartTime: Long,
	@field:SerializedName("step_index") var stepIndex: Int,
	@field:SerializedName("step_id") var stepId: String,
	@field:SerializedName("step_title") var stepTitle: String,
	@field:SerializedName("error_type") var errorType: String? = null,
	@field:SerializedName("page_url") var pageUrl: String? = null
):Serializable
