/*
 * Wraps the one value read from the "audio" JSON key.
 */
package org.zenvenix.creator.restapi.model

import com.google.gson.annotations.SerializedName

class AudioFileData {
    @SerializedName("audio")
    var audio: String? = null
}
