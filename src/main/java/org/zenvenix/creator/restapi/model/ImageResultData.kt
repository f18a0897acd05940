/*
 * Groups a step's image, screen and position numbers with the list of uploaded image data for that
 * step.
 */
package org.zenvenix.creator.restapi.model

class ImageResultData {
    var stepImageId: Int = 0
    var stepScreenId: Int =0
    var stepPosition: Int= 0
    var stepImageData: ArrayList<StepImageUploadData> = ArrayList()
}
