/*
 * Gson fills this response envelope, and a key missing from the JSON leaves that field at its
 * default.
 */
package org.zenvenix.creator.restapi.model

import com.google.gson.annotations.SerializedName

class ApplicationResponse {
    @SerializedName("error")
    var error: Boolean = false

    @SerializedName("code")
    var code: Int = 0

    /**
     * Messages arrive as a string array and stay null when absent.
     */
    @SerializedName("message")
    var message: Array<String>? = null

    @SerializedName("data")
    var data: ApplicationData? = null

    @SerializedName("process_time")
    var processTime: Double = 0.0
}
