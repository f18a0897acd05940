/*
 * Holds one nullable flag per guide file format, mapped by Gson to snake_case JSON keys.
 */
package org.zenvenix.creator.restapi.model.tourSettings

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so a no-argument constructor exists: only videoFile starts true,
 * and explicit JSON nulls still become null.
 */
data class DownloadGuideFiles(
    @SerializedName("video_file")
    var videoFile: Boolean? = true,
    @SerializedName("pdf_file")
    var pdfFile: Boolean? = false,
    @SerializedName("pptx_file")
    var pptxFile: Boolean? = false,
    @SerializedName("gif_file")
    var gifFile: Boolean? = false,
    @SerializedName("text_file")
    var textFile: Boolean? = false,
    @SerializedName("word_file")
    var wordFile: Boolean? = false,
    @SerializedName("blog_file")
    var blogFile: Boolean? = false
)
