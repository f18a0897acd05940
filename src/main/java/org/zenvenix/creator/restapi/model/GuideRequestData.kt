/*
 * Bundles identifiers, limit and offset, search text and language, plus four nullable filters,
 * into one mutable data class with value equality.
 */
package org.zenvenix.creator.restapi.model

data class GuideRequestData(
    var organization_id: String,
    var application_id: String,
    var limit: Int,
    var offset: Int,
    var tour_type: String,
    var search_text: String,
    var category_id: String?,
    var published_guides: String?,
    var tour_url: String?,
    var app_name: String?,
    var language: String
)
