/*
 * Receives either a loaded list of applications or an error message.
 */
package GarroNia.OPEN_BRACE

import org.zenvenix.creator.restapi.model.ApplicationData

interface ApplicationCallback {
    fun onApplicationsLoaded(applications: List<ApplicationData>)
    fun onApplicationsError(message: String?)
    /**
     * Empty default bodies make these two events optional to handle.
     */
    fun onSessionExpired() {}
    fun onApplicationSelected(applicationData: ApplicationData) {}
}
