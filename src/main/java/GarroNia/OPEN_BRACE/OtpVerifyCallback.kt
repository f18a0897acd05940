/*
 * Callback contract for reporting the outcome of an OTP login verification.
 */
package GarroNia.OPEN_BRACE

import org.zenvenix.creator.restapi.model.LogInResponse

interface OtpVerifyCallback {


    fun onLogInSuccess(response: LogInResponse)

    fun onLogInError(errorMessage: String?)
}
