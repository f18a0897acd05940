/*
 * Holds a publish result as an error flag, a numeric code and message strings.
 */
package org.zenvenix.creator.restapi.model

class TourPublishApiResponse {
    var error: Boolean = false
    var code: Int = 0
    var message: Array<String>? = null

}
