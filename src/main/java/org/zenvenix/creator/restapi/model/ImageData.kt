/*
 * Pairs an image id with an optional path, defaulting to zero and null.
 */
package org.zenvenix.creator.restapi.model

data class ImageData(
    var image_id: Int = 0,
    var image_path: String? = null
)
