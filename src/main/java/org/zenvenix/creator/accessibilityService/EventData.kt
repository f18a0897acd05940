/*
 * Mutable, Serializable holder for one recorded view (its text, identifiers, class names and
 * bounds) together with its tour and step details.
 */
package org.zenvenix.creator.accessibilityService

import com.google.gson.annotations.SerializedName
import java.io.Serializable
import org.zenvenix.creator.restapi.model.ICSDKSmartTipInfo

class EventData : Serializable {
    var index = 0
    var text: String? = null
    /**
     * lateinit: reading it while unset, including after Gson parses JSON that lacks this key,
     * throws UninitializedPropertyAccessException.
     */
    lateinit var textList: ArrayList<String>
    var resourceId: String? = null
    var viewClassName: String? = null
    var viewParentClassName: String? = null
    var viewParentId: String? = null
    var packageName: String? = null
    var content_desc: String? = null
    /**
     * Left, right, top and bottom default to 0 until set.
     */
    var Left = 0
    var right = 0
    var top = 0
    var bottom = 0
    var stepTitle: String? = null
    var audioUrl: String? = null
    var activityTitle: String? = null
    var activityClassName: String? = null
    var tour_id: String? = null
    var application_id: String? = null
    var step_id: String? = null
    var step_order: String? = null
    var message_position: String? = null
    var delay = 0
    var image_message_step: String? = null
    var nearestParentRect: ViewParentData? = null
    var stepDescription: String? = null
    /**
     * Gson writes this as "smartTip" and reads either "smartTip" or "smartTipInfo".
     */
    @SerializedName(value = "smartTip", alternate = ["smartTipInfo"])
    var smartTipInfo: ICSDKSmartTipInfo? = null
}
