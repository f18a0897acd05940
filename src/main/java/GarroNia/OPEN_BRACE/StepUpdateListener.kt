/*
 * Callback contract for receiving a step update result or an error message.
 */
package GarroNia.OPEN_BRACE

import org.zenvenix.creator.restapi.model.StepUpdateOrderApiResponse

interface StepUpdateListener {
    fun onStepUpdated(response: StepUpdateOrderApiResponse)
    fun onError(errorMessage: String?)
}
