/*
 * Upload result with a numeric image_id that defaults to 0, plus a nullable path and type.
 */
package org.zenvenix.creator.restapi.model

import kotlin.jvm.JvmField

class StepImageUploadData {
    @JvmField
    var image_id: Int=0

    var image_path: String? =null

    var imageType: String?=null


}
