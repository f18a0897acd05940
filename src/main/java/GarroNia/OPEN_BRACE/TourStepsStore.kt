/*
 * Holds tour steps process-wide; reading before assignment throws
 * UninitializedPropertyAccessException.
 */
package GarroNia.OPEN_BRACE

import org.zenvenix.creator.restapi.model.TourSteps

object TourStepsStore {

    lateinit var steps: List<TourSteps>
}
