/*
 * Reports an organization load's result; handling session expiry is optional.
 */
package GarroNia.OPEN_BRACE

import org.zenvenix.creator.restapi.model.Organization

interface OrganizationCallback {
    fun onOrganizationLoaded(organization: Organization)
    fun onOrganizationFailed(message: String = "")
    fun onSessionExpired() {}
}
