/*
 * Reports a step deletion: the server response with the deleted step's id, or an error message.
 */
package GarroNia.OPEN_BRACE

import org.zenvenix.creator.restapi.model.StepDeleteApiResponse

interface StepDeleteListener {
    fun onStepDeleted(response: StepDeleteApiResponse, stepId: String)
    fun onError(errorMessage: String?)
}
