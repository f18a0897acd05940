/*
 * Holds a smart tip's display settings as mutable, Java-serializable fields; every string starts
 * empty except the disable style, which defaults to color, and opacity starts at zero.
 */
package org.zenvenix.creator.restapi.model

import java.io.Serializable

class ICSDKSmartTipInfo : Serializable {
    var smartTipIcon: String = ""
    var smartTipIconPosition: String = ""
    var smartTipTitle: String = ""
    var smartTipTitlePosition: String = ""
    var smartTipDisplayOn: String = ""
    var type: String = ""
    var guidanceMessage: String = ""
    var ductTapeDescription: String = ""
    var disableElement: String = ""
    var ductTapeOpacity: Int = 0
    var disableElementType : String = "color"
    var showDuctTapeOnClick: Boolean = false
}
