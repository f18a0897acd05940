/*
 * Callback contract that delivers either a loaded category post response or an error message,
 * which may be null.
 */
package GarroNia.OPEN_BRACE

import org.zenvenix.creator.restapi.model.CategoryPostApiResponse

interface CategoryListener {
    fun onCategoryPostLoaded(postData: CategoryPostApiResponse)
    fun onError(message: String?)

}
