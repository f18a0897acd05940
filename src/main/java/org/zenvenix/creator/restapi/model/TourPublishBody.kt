/*
 * Carries the integer tour id for a publish request, which defaults to 0.
 */
package org.zenvenix.creator.restapi.model

class TourPublishBody {
    var tour_id:Int = 0
}
