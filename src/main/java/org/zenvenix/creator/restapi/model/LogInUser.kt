/*
 * Plain holder of nullable strings whose property names also serve as Gson's JSON keys.
 */
package org.zenvenix.creator.restapi.model

class LogInUser {

    var accesstoken: String? = null
    var refreshtoken: String? = null
    var cdn_signature: String? = null
    var organization_id: String? = null
    var role: String? = null

}
