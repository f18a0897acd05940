package GarroNia.OPEN_BRACE

import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

class TourTouchCallback(
    val adapter: ImageGalleryAdapter
) : ItemTouchHelper.Callback() {

    var dragging = false

    override fun getMovementFlags(
        recyclerView: RecyclerView,
        viewHolder: RecyclerView.ViewHolder
    ): Int {
        // Allow only drag in left and right directions
        return makeMovementFlags(
            ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT, // Drag directions
            0 // No swipe directions
        )
    }

    override fun onMove(
        recyclerView: RecyclerView,
        viewHolder: RecyclerView.ViewHolder,
        target: RecyclerView.ViewHolder
    ): Boolean {
        // Notify adapter about the item move
        adapter.moveItem(viewHolder.adapterPosition, target.adapterPosition)
        return true
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
        // No action on swipe
    }

    /**
     * With long-press drag off, a drag starts only when startDrag is called explicitly.
     */
    override fun isLongPressDragEnabled(): Boolean = false

    override fun isItemViewSwipeEnabled(): Boolean = false

    override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
        // Tell the adapter when a thumbnail holder leaves the idle state
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE && viewHolder is ImageGalleryAdapter.ThumbnailViewHolder) {
            adapter.onItemDeselected(viewHolder)
        }
        super.onSelectedChanged(viewHolder, actionState)
    }

    override fun clearView(
        recyclerView: RecyclerView,
        viewHolder: RecyclerView.ViewHolder
    ) {
        // The parent restores the view first, and then onItemSelected is reported for the released
        // thumbnail.
        super.clearView(recyclerView, viewHolder)

        if (viewHolder is ImageGalleryAdapter.ThumbnailViewHolder) {
            adapter.onItemSelected(viewHolder)
        }
    }
}
