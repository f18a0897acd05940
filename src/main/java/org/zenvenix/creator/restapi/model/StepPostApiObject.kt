/*
 * Response holding an error flag, optional messages and optional StepPostData.
 */
package org.zenvenix.creator.restapi.model

class StepPostApiObject {
    var error: Boolean = false
    var message: Array<String>?= null
    var data: StepPostData? = null
}
