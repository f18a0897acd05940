/*
 * Holds a category-publish reply: error flag, code, messages, timing, version.
 */
package org.zenvenix.creator.restapi.model

class PublishCategoryApiResponse {
    var error: Boolean? = null
    var code: Int? = null
    lateinit var message: List<String>
    var process_time: Double? = null
    var version: String? = null
}
