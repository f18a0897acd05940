/*
 * Holds four nullable strings, one for each media kind. Only video is a @JvmField, exposed to Java
 * as a plain field.
 */
package org.zenvenix.creator.restapi.model

import java.io.Serializable

class TourMediaFile : Serializable {
    @JvmField
    var video: String? = null
    var pdf: String? = null
    var ppt: String? = null
    var gify: String? = null

}
