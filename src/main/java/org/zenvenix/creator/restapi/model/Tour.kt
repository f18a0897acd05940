/*
 * Holds one tour record as mutable, nullable properties, all typed as String, including ids,
 * flags, dates and counts, so callers must parse values such as is_private or step_count
 * themselves. It also carries nested step and media-file lists. Implementing Serializable lets a
 * Tour travel whole through Java serialization, which needs each nested element to be serializable
 * too.
 */
package org.zenvenix.creator.restapi.model

import java.io.Serializable

class Tour : Serializable {
    var tour_id: String? = null
    var category_id: String? = null
    var user_id: String? = null
    var organization_id: String? = null
    var tour_title: String? = null
    var tour_description: String? = null
    var tour_image: String? = null
    var tour_thumbnail: String? = null
    var tour_type: String? = null
    var tour_settings: String? = null
    var tour_url: String? = null
    var tour_order: String? = null
    var is_private: String? = null
    var is_published: String? = null
    var is_active: String? = null
    var creation_date: String? = null
    var modification_date: String? = null
    var application_id: String? = null
    var is_locked: String? = null
    var creator_id: String? = null
    var image_path: String? = null
    var thumbnail_path: String? = null
    var user_first_name: String? = null
    var user_last_name: String? = null
    var user_email: String? = null
    var category_title: String? = null
    var step_count: String? = null
    var image_url: String? = null
    var thumbnail_url: String? = null

    var type: String? = null
    /**
     * Stays null until assigned, so readers must handle null as well as an empty list.
     */
    var steps: List<TourSteps>? = null

    var media_files: List<TourMediaFile>? = null
}
