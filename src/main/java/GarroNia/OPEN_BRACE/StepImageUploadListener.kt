package GarroNia.OPEN_BRACE

import org.zenvenix.creator.restapi.model.StepImageUploadData

/**
 * Receives the result of a step image upload; the error message may be null.
 */
interface StepImageUploadListener {

    /**
     * This method is called once image uploaded
     */
    fun onImageUploaded(stepImageUploadData: StepImageUploadData)

    /**
     * This method is called once error occurred.
     */
    fun onImageUploadError(msg: String?)
}
