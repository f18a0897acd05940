/*
 * Response envelope whose nullable payload wraps the tour as a TourEdit.
 */
package org.zenvenix.creator.restapi.model

class TourEditApiResponse {
    var error: Boolean = false
    var code: Int = 0
    var message: Array<String>? = null
    var data: TourEditData? = null
}
