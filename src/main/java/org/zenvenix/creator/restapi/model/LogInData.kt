/*
 * Gson-mapped login payload carrying the user, a token and the organization list.
 */
package org.zenvenix.creator.restapi.model

import com.google.gson.annotations.SerializedName

class LogInData {
    var user: User? = null
    @SerializedName("token")
    var token: String = ""
    var orgs: List<OrgData>? = null
}
