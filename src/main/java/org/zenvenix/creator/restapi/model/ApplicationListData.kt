/*
 * Wraps the applications array and stays null if the JSON lacks that key.
 */
package org.zenvenix.creator.restapi.model

import com.google.gson.annotations.SerializedName

class ApplicationListData {
    @SerializedName("applications")
    var applications: List<ApplicationData>? = null
}
