/*
 * Request body naming the step to delete; step_id defaults to 0.
 */
package org.zenvenix.creator.restapi.model

class StepDeleteBody {
    var step_id: Int = 0
}
