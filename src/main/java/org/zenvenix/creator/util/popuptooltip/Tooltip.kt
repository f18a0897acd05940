/*
 * Exposes a tooltip's content view and the view it is anchored to, either possibly null.
 */
package org.zenvenix.creator.util.popuptooltip

import android.view.View

interface Tooltip {
    val contentView: View?
    val anchorView: View?
}
