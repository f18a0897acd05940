/*
 * Repeats most of Tour's fields, but ids, flags, dates and counts are Int values that default to
 * 0, so an absent value reads as 0 rather than null. Unlike Tour, it has no type, steps or media
 * files, and it is not Serializable.
 */
package org.zenvenix.creator.restapi.model

class TourEdit {
    var tour_id: Int = 0
    var category_id: Int = 0
    var user_id: Int = 0
    var organization_id: Int = 0
    var tour_title: String? = null
    var tour_description: String? = null
    var tour_image: Int = 0
    var tour_thumbnail: Int = 0
    var tour_type: String? = null
    var tour_settings: String? = null
    var tour_url: String? = null
    var tour_order: Int = 0
    var is_private: Int = 0
    var is_published: Int = 0
    var is_active: Int = 0
    var creation_date: Int = 0
    var modification_date: Int = 0
    var application_id: Int = 0
    var is_locked: Int = 0
    var creator_id: Int = 0
    var image_path: String? = null
    var thumbnail_path: String? = null
    var user_first_name: String? = null
    var user_last_name: String? = null
    var user_email: String? = null
    var category_title: String? = null
    var step_count: Int = 0
    var image_url: String? = null
    var thumbnail_url: String? = null
}
