/*
 * Holds a single nullable image URL string.
 */
package org.zenvenix.creator.restapi.model

class StepImageModel {
    var imageUrl: String? = null
}
