/*
 * Receives organisation and user results: onOrgListLoaded has an empty default body, while the
 * other two callbacks must be implemented.
 */
package GarroNia.OPEN_BRACE

import org.zenvenix.creator.restapi.model.OrgData
import org.zenvenix.creator.restapi.model.User

interface OrgCallback {
    // Optional; does nothing by default
    fun onOrgListLoaded(list: List<OrgData>) {
    }
    fun onUserResult(code: Int, user: User?, otpToken: String?)
    fun onError(message: String?)
}
