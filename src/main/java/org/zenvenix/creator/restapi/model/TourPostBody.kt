/*
 * Holds tour fields to post. Only category_id is an Int defaulting to 0, while is_private and
 * tour_image stay nullable Strings.
 */
package org.zenvenix.creator.restapi.model

class TourPostBody {
    var category_id: Int = 0
    var tour_title: String? = null
    var tour_image: String? = null
    var tour_description: String? = null
    var is_private: String? = null
    var tour_type: String? = null
    var tour_settings: String? = null
    var tour_url: String? = null
    var app_name: String? = null
    var keywords: String? = null
}
