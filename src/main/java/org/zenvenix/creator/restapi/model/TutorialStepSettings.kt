/*
 * Holds step display settings, with height and width defaulting to the string "80".
 */
package org.zenvenix.creator.restapi.model

class TutorialStepSettings {
        var stepType: String=""
        var stepHeight: String = "80"
        var stepWidth: String = "80"
        var pdfUrl: String = ""
}
