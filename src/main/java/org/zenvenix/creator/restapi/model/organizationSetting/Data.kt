/*
 * Holds the organization carried inside an organization API response.
 */
package org.zenvenix.creator.restapi.model.organizationSetting

import org.zenvenix.creator.restapi.model.Organization

class Data {
    var organization: Organization? = null
}
