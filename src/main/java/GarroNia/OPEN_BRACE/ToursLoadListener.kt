/*
 * Receives loaded tours or an error; session expiry defaults to doing nothing.
 */
package GarroNia.OPEN_BRACE

import org.zenvenix.creator.restapi.model.TourPostTour

interface ToursLoadListener {
    fun onToursLoaded(tours: List<TourPostTour>)
    fun onError(error: String?)
    fun onSessionExpired() {}
}
