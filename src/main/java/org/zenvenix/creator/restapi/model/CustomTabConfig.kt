/*
 * Describes one custom tab by id, label, index, type, icon and url; the companion's constants give
 * the type strings Video, Slideshow, Giphy and PDF.
 */
package org.zenvenix.creator.restapi.model

class CustomTabConfig {
    var id: String? = null
    var label: String? = null
    var index: Int = 0
    var type: String? = null
    var icon: Int = 0
    var url: String? = null

    companion object {
        const val TYPE_VIDEO = "Video"
        const val TYPE_SLIDESHOW = "Slideshow"
        const val TYPE_GIPHY = "Giphy"
        const val TYPE_PDF = "PDF"
    }
}
