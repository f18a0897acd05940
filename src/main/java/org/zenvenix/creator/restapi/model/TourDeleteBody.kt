/*
 * Names the tour to delete by its id, held as a nullable String.
 */
package org.zenvenix.creator.restapi.model

class TourDeleteBody {
    var tour_id: String? = null
}
