/*
 * Holds the reply to a step reorder request, with a nullable error flag, code, messages, and the
 * server's process time and version.
 */
package org.zenvenix.creator.restapi.model

import com.google.gson.annotations.SerializedName

class StepUpdateOrderApiResponse {
	@SerializedName(value = "error")
	var error: Boolean? = null

	@SerializedName(value = "code")
	var code = 0

	@SerializedName(value = "message")
	var message: Array<String>? = null

	@SerializedName(value = "process_time")
	var mProcessTime: Double? = null

	@SerializedName(value = "version")
	var mVersion: String? = null
}
