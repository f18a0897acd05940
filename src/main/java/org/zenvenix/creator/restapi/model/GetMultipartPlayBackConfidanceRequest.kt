/*
 * Multipart request that holds template geometry, thresholds and token as strings, plus three
 * MultipartBody.Part fields for the playback file and the template images, padded and unpadded.
 */
package org.zenvenix.creator.restapi.model

import okhttp3.MultipartBody

class GetMultipartPlayBackConfidanceRequest {
    var filemultipart: String?= null
    var featureThreshold: String?= null
    var googleApi: String?= null
    var template_x: String?= null
    var template_y: String?= null
    var template_w: String?= null
    var template_h: String?= null
    var creationScreenWidth: String?= null
    var token: String?= null

    var playbackfile: MultipartBody.Part? = null
    var templateimgPath: MultipartBody.Part? = null
    var templateimgPathWithPadding: MultipartBody.Part? = null
}
