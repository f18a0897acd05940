/*
 * Reports loaded categories or an error. Handling session expiry is optional.
 */
package GarroNia.OPEN_BRACE

import org.zenvenix.creator.restapi.model.CategoryData

interface CategoryLoadListener {
    fun onCategoriesLoaded(categories: List<CategoryData>)
    fun onError(message: String?)
    fun onSessionExpired() {}
}
