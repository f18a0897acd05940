/*
 * Reports a posted tour or an error; the completion notification is optional.
 */
package GarroNia.OPEN_BRACE

import org.zenvenix.creator.restapi.model.TourPostTour

interface TourPostCallback {
    fun onTourPosted(tour: TourPostTour)
    fun onError(message: String?)
    fun onTourCompleted() {}
}
