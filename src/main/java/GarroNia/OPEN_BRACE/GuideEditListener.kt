/*
 * Callback for a tour post: the posted tour, or an error message.
 */
package GarroNia.OPEN_BRACE

import org.zenvenix.creator.restapi.model.TourPostTour

interface GuideEditListener {
    fun onTourPosted(response: TourPostTour)
    fun onTourPostError(errorMessage: String?)
}
