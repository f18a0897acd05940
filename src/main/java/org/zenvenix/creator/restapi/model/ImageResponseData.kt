/*
 * Holds an image upload response: error flag, status code, optional messages and the uploaded step
 * image data.
 */
package org.zenvenix.creator.restapi.model

data class ImageResponseData(
    var error: Boolean = false,
    var code: Int = 0,
    var message: Array<String>? = null,
    var data: StepImageUploadData? = null
)
