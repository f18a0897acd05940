/*
 * Carries the tour id and the new step order as a JSONArray for a reorder request.
 */
package org.zenvenix.creator.restapi.model

import com.google.gson.annotations.SerializedName

import kotlin.jvm.JvmField

import org.json.JSONArray

class StepUpdateOrderBody {
	@SerializedName(value = "tour_id")
	@JvmField
	var tour_id: String? = null

	@SerializedName(value = "json")
	@JvmField
	var json: JSONArray? = null
}
