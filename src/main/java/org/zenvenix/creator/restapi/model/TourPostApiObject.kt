/*
 * Same as TourPostApiResponse but with no code field, leaving an error flag, messages and
 * TourPostData.
 */
package org.zenvenix.creator.restapi.model

class TourPostApiObject {
    var error: Boolean = false
    var message: Array<String>? = null
    var data: TourPostData? = null
}
