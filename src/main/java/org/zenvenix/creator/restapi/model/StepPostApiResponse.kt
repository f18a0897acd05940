/*
 * Holds a step-post reply: error flag, code, messages and the returned step.
 */
package org.zenvenix.creator.restapi.model

class StepPostApiResponse {
	var error = false
	var code = 0
	var message: Array<String>? = null
	var data: StepPostData? = null
}
