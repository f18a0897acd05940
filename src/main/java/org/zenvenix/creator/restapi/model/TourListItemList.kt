/*
 * Holds the nullable list of tours, each one a TourPostTour.
 */
package org.zenvenix.creator.restapi.model

class TourListItemList {
    var tours: List<TourPostTour>? = null
}
