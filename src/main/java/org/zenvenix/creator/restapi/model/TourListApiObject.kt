/*
 * List response envelope with an error flag, messages, a code, a nullable tour list and a
 * cdn_signature string.
 */
package org.zenvenix.creator.restapi.model

class TourListApiObject {
    var error: Boolean = false
    var message: Array<String>? = null
    var code: Int = 0
    var data: TourListItemList? = null
    var cdn_signature: String? = null
}
