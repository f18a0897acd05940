/*
 * Holds the nullable TourEdit inside an edit response's data field.
 */
package org.zenvenix.creator.restapi.model

class TourEditData {
    var tour: TourEdit? = null

}
