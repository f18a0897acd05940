/*
 * Gson response of a category delete; absent JSON keys stay null, and process_time maps to
 * processTime.
 */
package org.zenvenix.creator.restapi.model

import com.google.gson.annotations.SerializedName

class DeleteCategoryApiResponse {
    @SerializedName("error")
     var error: Boolean? = null

    @SerializedName("code")
     var code: Int? = null

    @SerializedName("message")
     var message: List<String>? = null

    @SerializedName("process_time")
     var processTime: Double? = null

    @SerializedName("version")
     var version: String? = null


}
