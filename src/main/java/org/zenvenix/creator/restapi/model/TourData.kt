/*
 * Holds a single nullable tour, which @JvmField exposes to Java as a plain field.
 */
package org.zenvenix.creator.restapi.model

import java.io.Serializable

class TourData : Serializable {
    @JvmField
    var tour: TourPostTour? = null
}
