package org.zenvenix.creator.feature.tooltip.view.service

import org.zenvenix.creator.util.popuptooltip.SmartTipView

/**
 * No-op implementation of [SmartTipView.TipListener].
 */
class NoOpTooltipListener : SmartTipView.TipListener {
    /**
     * Left empty so callers that must pass a listener can ignore tip events.
     */
    override fun onTipEvent() {
        // Intentionally empty
    }
}
