/*
 * Gson target for the reply to a category post; same envelope as the list reply, but data holds
 * one CategoryDetailData.
 */
package org.zenvenix.creator.restapi.model

import com.google.gson.annotations.SerializedName

class CategoryPostApiResponse {
    @SerializedName("error") var error = false

    @SerializedName("code") var code = 0

    @SerializedName("message") var message: Array<String>? = null

    @SerializedName("data") var data: CategoryDetailData? = null

    @SerializedName("process_time") var processTime = 0.0
}
