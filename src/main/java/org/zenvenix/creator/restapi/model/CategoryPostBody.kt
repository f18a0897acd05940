/*
 * Fields for a new category, all strings; without @SerializedName, Gson would use these property
 * names as JSON keys.
 */
package org.zenvenix.creator.restapi.model

class CategoryPostBody {
    var category_title: String? = null
    var category_image: String? = null
    var category_description: String? = null
    var parent_id: String? = null
    var is_overlay: String? = null
    var application_id: String? = null
    var settings: String? = null
    var type: String? = null
}
