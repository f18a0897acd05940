/*
 * Response envelope whose data field holds the VideoData; every field is nullable.
 */
package org.zenvenix.creator.restapi.model

class VideoPathInfoResponse {
     var error: Boolean? = null
     var data: VideoData? = null
     var code: Int? = null
     var message: List<String>? = null
     var processTime: Double? = null
     var version: String? = null
}
