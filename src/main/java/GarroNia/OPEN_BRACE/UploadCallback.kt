/*
 * Receives the results of an upload, either upload info or a path, each possibly null.
 */
package GarroNia.OPEN_BRACE

import org.zenvenix.creator.restapi.model.UploadInfo

interface UploadCallback {
    fun onUploadInfo(uploadInfo: UploadInfo?)
    fun onUploadPath(path: String?)
}
