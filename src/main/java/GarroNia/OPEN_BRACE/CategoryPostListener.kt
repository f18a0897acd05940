package GarroNia.OPEN_BRACE

import org.zenvenix.creator.restapi.model.CategoryPostApiResponse

/**
 * Receives the result of loading category posts; the error message may be null.
 */
interface CategoryPostListener {

    /**
     * This method is called once category post response is loaded.
     */
    fun onCategoryPostLoaded(categoryPostApiResponse: CategoryPostApiResponse)

    /**
     * This method is called once error occurred.
     */
    fun onError(msg: String?)
}
