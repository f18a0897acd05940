/*
 * Holds an action's image, name and label as public Java fields.
 */
package org.zenvenix.creator.restapi.model

import kotlin.jvm.JvmField

class ActionModel {
    @JvmField
    var actionImage = 0

    @JvmField
    var actionName: String? = null

    @JvmField
    var actionLabel: String? = null
}
