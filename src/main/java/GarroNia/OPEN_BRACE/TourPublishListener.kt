/*
 * Reports publishing a tour: the server response together with the published tour, or an error
 * message that may be null.
 */
package GarroNia.OPEN_BRACE

import org.zenvenix.creator.restapi.model.TourPostTour
import org.zenvenix.creator.restapi.model.TourPublishApiResponse

interface TourPublishListener {
    fun onTourPublished(response: TourPublishApiResponse, tour: TourPostTour)
    fun onError(error: String?)
}
