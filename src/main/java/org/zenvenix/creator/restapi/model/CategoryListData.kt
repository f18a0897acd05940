/*
 * Wraps the JSON categories array; it stays null when that key is absent.
 */
package org.zenvenix.creator.restapi.model

import com.google.gson.annotations.SerializedName

class CategoryListData {
    @SerializedName("categories")
    var categories: List<CategoryData>? = null
}
