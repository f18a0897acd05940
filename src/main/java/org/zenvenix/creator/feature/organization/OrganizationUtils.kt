/*
 * Reads organization display settings, currently the widget icon path, from the organization held
 * by AppSessionManager.
 */
package org.zenvenix.creator.feature.organization

import android.content.Context
import org.zenvenix.creator.restapi.model.Organization
import org.zenvenix.creator.util.AppSessionManager

class OrganizationUtils(context: Context) {

    private var sessionManager: AppSessionManager = AppSessionManager(context)
    /**
     * This is read once when the object is built, so later changes saved to the session are not
     * seen by this instance.
     */
    private var organization:Organization? = sessionManager.organization

    fun getIconPath(): String? {
        // Returns null when there is no organization or it has no customization settings.
        return organization?.orgCustomizationSettings?.widgetIconPath
    }



}
