/*
 * Password reset reply; error defaults to false and code to 0.
 */
package org.zenvenix.creator.restapi.model

class ForgotPasswordResponse {
     var error: Boolean = false
     var message: Array<String>? = null
     var code: Int=0
}
