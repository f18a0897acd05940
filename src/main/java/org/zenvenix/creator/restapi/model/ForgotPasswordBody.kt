/*
 * Request body carrying the email address for a password reset.
 */
package org.zenvenix.creator.restapi.model

class ForgotPasswordBody {
     var email: String? = null
}
