/*
 * Upload result: nullable error flag, status code and message list.
 */
package org.zenvenix.creator.restapi.model

class FileUploadResponse {
     var error: Boolean? = null
     var code: Int? = null
     var message: List<String>? = null
}
