/*
 * Request body for editing a category; Int fields default to 0 and String fields to null.
 */
package org.zenvenix.creator.restapi.model

class EditCategoryBody {
     var category_id: Int=0
     var category_title: String? = null
     var category_image: Int=0
     var category_description: String? = null
     var is_overlay: Int=0
     var settings: String? = null
     var type: String? = null
}
