/*
 * Carries the integer tour id for an unlock request, which defaults to 0.
 */
package org.zenvenix.creator.restapi.model

class TourUnlockBody {
    var tour_id:Int = 0
}
