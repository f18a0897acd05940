/*
 * Serializable holder for a rectangle's left, top, right and bottom edges, all zero by default.
 */
package org.zenvenix.creator.accessibilityService

import java.io.Serializable

class ViewParentData : Serializable {
    var left = 0
    var top = 0
    var right = 0
    var bottom = 0
}
