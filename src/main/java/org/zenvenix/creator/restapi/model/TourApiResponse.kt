/*
 * Response envelope with an error flag, a code, messages and a nullable TourData payload.
 */
package org.zenvenix.creator.restapi.model

import java.io.Serializable

class TourApiResponse : Serializable {
    var error: Boolean = false
    var code: Int = 0
    var message: Array<String>? = null
    @JvmField
    var data: TourData? = null
}
