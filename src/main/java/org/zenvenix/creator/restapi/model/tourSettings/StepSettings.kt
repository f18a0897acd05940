/*
 * Holds two nullable step flags, forceSlideshow and hidePrevBtn, both false by default.
 */
package org.zenvenix.creator.restapi.model.tourSettings

import com.google.gson.annotations.SerializedName

data class StepSettings(
    @SerializedName("forceSlideshow")
    var forceSlideshow: Boolean? = false,
    @SerializedName("hidePrevBtn")
    var hidePrevBtn: Boolean? = false,

    )
