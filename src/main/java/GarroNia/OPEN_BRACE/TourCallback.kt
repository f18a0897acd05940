/*
 * Reports a deleted tour with its server response, or an error message on failure.
 */
package GarroNia.OPEN_BRACE

import org.zenvenix.creator.restapi.model.TourDeleteApiResponse
import org.zenvenix.creator.restapi.model.TourPostTour

interface TourCallback {
    fun onTourDeleted(response: TourDeleteApiResponse, tour: TourPostTour)
    fun onError(errorMessage: String?)
}
