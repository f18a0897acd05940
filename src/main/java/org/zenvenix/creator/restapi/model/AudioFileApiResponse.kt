/*
 * Response holder for an audio-file request: error flag, code, messages and optional data.
 */
package org.zenvenix.creator.restapi.model

class AudioFileApiResponse {
    var error: Boolean = false
    var code: Int = 0
    var message: Array<String>? = null
    var data: AudioFileData? = null
}
