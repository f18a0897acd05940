/*
 * Wraps the single step that a step-post reply returns under data.
 */
package org.zenvenix.creator.restapi.model

class StepPostData {

	var step: StepPostStep? = null
}
