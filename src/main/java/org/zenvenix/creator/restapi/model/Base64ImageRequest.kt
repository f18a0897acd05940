/*
 * Request body with image data plus crop scroll and area strings; only organization_id is nullable
 * and keeps its property name as its key.
 */
package org.zenvenix.creator.restapi.model

import com.google.gson.annotations.SerializedName

data class Base64ImageRequest(
        @SerializedName("image_data")
        var imageData: String,
        @SerializedName("crop_scroll")
        var cropScroll: String,
        @SerializedName("crop_area")
        var cropArea: String,
        var organization_id: String?
)
