/*
 * Collects upload status strings, the etag, and an error flag, code and messages, all nullable.
 */
package org.zenvenix.creator.restapi.model

class VideoUploadResponse {
    var status: String? = null
    var query: String? = null
    var errors: String? = null
    var mode: String? = null
    var etag: String? = null

    var error: Boolean? = null

    var code: Int? = null
    var message: List<String>? = null
}
