/*
 * Holds an unlock result as an error flag, a code and messages.
 */
package org.zenvenix.creator.restapi.model

class TourUnlockApiResponse {
    var error:Boolean = false
    var code:Int = 0
    /**
     * Reading message before it has been assigned throws UninitializedPropertyAccessException.
     */
    lateinit var message:Array<String>
}
