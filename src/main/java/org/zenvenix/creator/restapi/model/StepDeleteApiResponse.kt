/*
 * Response with an error flag, an integer code and an optional message array.
 */
package org.zenvenix.creator.restapi.model

class StepDeleteApiResponse {
    var error: Boolean = false
    var code: Int = 0
    var message: Array<String>? = null
}
