/*
 * Request body carrying only the category_id of the category to delete.
 */
package org.zenvenix.creator.restapi.model

class DeleteCategoryBody {
     var category_id: String? = null
}
