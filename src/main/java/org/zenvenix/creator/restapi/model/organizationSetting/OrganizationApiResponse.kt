/*
 * Gson fills this from an organization API reply: an error flag, a status code, messages, the
 * payload and processing time.
 */
package org.zenvenix.creator.restapi.model.organizationSetting

import com.google.gson.annotations.SerializedName

class OrganizationApiResponse {
    @SerializedName(value = "error")
    var error = false

    @SerializedName(value = "code")
    var code = 0

    @SerializedName(value = "message")
    var message: Array<String>? = null

    /**
     * This has no annotation, so Gson matches it to the JSON key "data" by its field name.
     */
    var data: Data? = null

    @SerializedName("process_time")
    var processTime = 0.0

}
