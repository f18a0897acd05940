/*
 * Reports a posted step's response, or an error message on failure.
 */
package GarroNia.OPEN_BRACE

import org.zenvenix.creator.restapi.model.StepPostApiResponse

interface StepCallback {
    fun onStepPosted(response: StepPostApiResponse)
    fun onError(errorMessage: String?)
}
