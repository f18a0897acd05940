/*
 * Callback for a category deletion: the response and deleted CategoryData on success, or a
 * nullable message on error.
 */
package GarroNia.OPEN_BRACE

import org.zenvenix.creator.restapi.model.CategoryData
import org.zenvenix.creator.restapi.model.DeleteCategoryApiResponse

interface DeleteCategoryListener {
    fun onCategoryDeleted(response: DeleteCategoryApiResponse, categoryData: CategoryData)
    fun onError(errorMsg: String?)
}
