/*
 * Holds tour fields for editing. tour_id, tour_image and translation_required are Int values
 * defaulting to 0, and the rest are nullable Strings.
 */
package org.zenvenix.creator.restapi.model

class TourEditBody {
    var tour_id: Int = 0
    var tour_title: String? = null
    var tour_image: Int = 0
    var tour_description: String? = null
    var tour_settings: String? = null
    var tour_type: String? = null
    var tour_url: String? = null
    var translation_required: Int = 0
    var app_name: String? = null
    var keywords: String? = null
}
