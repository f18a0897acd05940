/*
 * Playback request built from string fields; base64img and googleApi start as "1", and the rest,
 * including template geometry and paths, start as null.
 */
package org.zenvenix.creator.restapi.model

class GetPlayBackConfidanceRequest {
     var base64img: String = "1"
     var googleApi: String = "1"
     var playbackSource: String? = null
     var template_x: String? = null
     var template_y: String? = null
     var template_w: String? = null
     var template_h: String? = null
     var templatePathWithPadding: String? = null
     var creationScreenWidth: String? = null
     var token: String? = null
     var templatePath: String? = null
}
