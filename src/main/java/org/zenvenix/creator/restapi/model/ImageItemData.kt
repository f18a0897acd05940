package org.zenvenix.creator.restapi.model

import java.io.Serializable

class ImageItemData : Serializable {
    var imagePath: String? = null
    var originalImagePath: String? = null
    var stepTitle: String? = ""
    var stepSetting: String? = ""
    var isImageUploading: Boolean = false
    var isEdited: Boolean = false
    var stepImageId: Int = 0
    var stepScreenId: Int = 0
    var isStepAdded: Boolean = false

    // New item whose current and original image paths both point to the source's original image
    fun duplicate(item: ImageItemData): ImageItemData {
        // Other fields keep defaults, so title, setting, ids and flags are not copied.
        val imageItemData = ImageItemData()
        imageItemData.imagePath = item.originalImagePath
        imageItemData.originalImagePath = item.originalImagePath
        return imageItemData
    }


}
