/*
 * Declares the two results a password-reset request reports back to its listener.
 */
package GarroNia.OPEN_BRACE

import org.zenvenix.creator.restapi.model.ForgotPasswordResponse

interface ForgotPasswordCallback {

    fun onForgotPasswordSuccess(forgotPasswordResponse: ForgotPasswordResponse)
    fun onForgotPasswordError(errorMessage: String?)

}
