/*
 * Receives the result of resending an OTP: the login response, or an error message.
 */
package GarroNia.OPEN_BRACE

import org.zenvenix.creator.restapi.model.LogInResponse

interface ResendOtpCallback {
    fun onOtpSent(response: LogInResponse)
    fun onOtpError(errorMessage: String?)
}
