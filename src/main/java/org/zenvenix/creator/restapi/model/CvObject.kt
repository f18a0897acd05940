/*
 * Carries a reply with an error flag, message, code and a list of Detected items in output; boxed
 * nullable fields stay null when a key is missing. Being Serializable, it can only be written
 * whole if Detected is serializable too.
 */
package org.zenvenix.creator.restapi.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

class CvObject : Serializable {
    @SerializedName("error")
    var error: Boolean? = null

    // Filled by Gson only; no accessors
    @SerializedName("process_time")
    private var process_time: Double = 0.0

    @SerializedName("message")
    var message: String? = null

    @SerializedName("code")
    var code: Int? = null

    @SerializedName("output")
    var output: List<Detected>? = null


}
