/*
 * Login request holder with nullable email_id, password, keep_login, org_id and token string
 * fields.
 */
package org.zenvenix.creator.restapi.model

class LogInBody {
    var email_id: String? = null
    var password: String? = null
    var keep_login: String? = null
    var org_id: String? = null
    var token: String? = null
}
