/*
 * Logout reply with an error flag, a message list and a numeric code.
 */
package org.zenvenix.creator.restapi.model

class LogoutResponse {
    var error: Boolean = false
    var message: List<String>? = null
    var code: Int = 0
}
