/*
 * Response envelope with an error flag, a code, messages and a nullable TourPostData payload.
 */
package org.zenvenix.creator.restapi.model

class TourPostApiResponse {
    var error: Boolean = false
    var code: Int = 0
    var message: Array<String>? = null
    var data: TourPostData? = null
}
