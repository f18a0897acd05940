/*
 * Drives vertical drag reordering of the step list for an ItemTouchHelper, passing each move and
 * each drag start and end to the step adapter. Swipes and long-press dragging are both disabled,
 * so a drag must be started through ItemTouchHelper.startDrag. onSelectedChanged reports the start
 * of a drag, onMove reports each swap, and clearView reports the end.
 */
package GarroNia.OPEN_BRACE

import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import org.zenvenix.creator.feature.steplist.view.ICSDKStepListAdapter

class StepListTouchCallback(
    val stepListAdapter: ICSDKStepListAdapter
) : ItemTouchHelper.Callback() {

    var dragging = false

    override fun getMovementFlags(
        recyclerView: RecyclerView,
        viewHolder: RecyclerView.ViewHolder
    ): Int {
        // Only allow drag (no swipe), up and down movements
        return makeMovementFlags(
            ItemTouchHelper.UP or ItemTouchHelper.DOWN, // Drag directions
            0 // No swipe directions
        )
    }

    override fun onMove(
        recyclerView: RecyclerView,
        viewHolder: RecyclerView.ViewHolder,
        target: RecyclerView.ViewHolder
    ): Boolean {
        // Notify adapter about the item move
        stepListAdapter.moveItem(viewHolder.adapterPosition, target.adapterPosition)
        // Returning true tells ItemTouchHelper the swap was applied, so it treats the target's
        // slot as the dragged item's new position.
        return true
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
        // No action on swipe
    }

    override fun isLongPressDragEnabled(): Boolean = false

    override fun isItemViewSwipeEnabled(): Boolean = false

    override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
        // Tell the adapter when a step holder leaves the idle state
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE && viewHolder is ICSDKStepListAdapter.StepViewHolder) {
            // Since swipes are off, a non-idle state here means a drag. Holders of other types are
            // ignored.
            stepListAdapter.onDragStarted(viewHolder)
        }
        super.onSelectedChanged(viewHolder, actionState)
    }

    override fun clearView(
        recyclerView: RecyclerView,
        viewHolder: RecyclerView.ViewHolder
    ) {
        // The base call resets the dragged view's translation and elevation before the adapter
        // learns that the drag ended.
        super.clearView(recyclerView, viewHolder)

        if (viewHolder is ICSDKStepListAdapter.StepViewHolder) {
            // The adapter is told only for step holders, matching the check in onSelectedChanged.
            stepListAdapter.onDragFinished(viewHolder)
        }
    }
}
