/*
 * Holds request parameters, with limit and offset for paging results.
 */
package org.zenvenix.creator.restapi.model

data class ApplicationRequestData(
        var organization_id: String,
        var limit: Int,
        var offset: Int,
        var type: String,
        var mobile_app_id: String
)
