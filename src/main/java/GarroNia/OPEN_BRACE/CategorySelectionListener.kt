/*
 * Reports a published category with its response and index, or an error message.
 */
package GarroNia.OPEN_BRACE

import org.zenvenix.creator.restapi.model.CategoryData
import org.zenvenix.creator.restapi.model.PublishCategoryApiResponse

interface CategorySelectionListener {
    fun onCategoryPublished(response: PublishCategoryApiResponse, index: Int, selectedCategory: CategoryData)
    fun onError(message: String?)
}
