/*
 * Serializable bundle of a tour id, its step count and its list of image items.
 */
package org.zenvenix.creator.restapi.model

import java.io.Serializable

data class ImageStepInfo(
    var tourId: String,
    var stepCount: Int,
    var imageList: ArrayList<ImageItemData>

) :Serializable
