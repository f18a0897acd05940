/*
 * Response envelope with an error flag, messages, a numeric code and optional login data.
 */
package org.zenvenix.creator.restapi.model

class LogInResponse {
    var error: Boolean = false
    var message: Array<String>? = null
    var data: LogInData? = null
    var code: Int = 0
}
