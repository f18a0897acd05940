/*
 * Callbacks for an unlock request: the response, tour and publish flag on success, or an error
 * message.
 */
package GarroNia.OPEN_BRACE

import org.zenvenix.creator.restapi.model.TourPostTour
import org.zenvenix.creator.restapi.model.TourUnlockApiResponse

interface TourUnlockListener {
    fun onTourUnlocked(response: TourUnlockApiResponse, tour: TourPostTour, shouldPublish: Boolean)
    fun onError(error: String?)
}
