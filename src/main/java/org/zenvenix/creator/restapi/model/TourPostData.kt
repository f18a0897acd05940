/*
 * Wraps an optional TourPostTour in the tour field of a payload.
 */
package org.zenvenix.creator.restapi.model

class TourPostData {
    var tour: TourPostTour? = null
}
