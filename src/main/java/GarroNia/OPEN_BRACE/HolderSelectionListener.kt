/*
 * Declares a callback that receives a step list view holder, possibly null.
 */
package GarroNia.OPEN_BRACE

import org.zenvenix.creator.feature.steplist.view.ICSDKStepListAdapter

interface HolderSelectionListener {
    fun onHolderSelected(holder: ICSDKStepListAdapter.StepViewHolder?)
}
