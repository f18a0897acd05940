/*
 * Gson target for a category list reply: an error flag, status code, message strings, the wrapped
 * category list and the processing time.
 */
package org.zenvenix.creator.restapi.model

import com.google.gson.annotations.SerializedName

class CategoryListApiResponse {

    @SerializedName("error") var error = false
    @SerializedName("code") var code = 0

    @SerializedName("message") var message: Array<String>? = null

    @SerializedName("data") var data: CategoryListData? = null

    @SerializedName("process_time") var processTime = 0.0
}
