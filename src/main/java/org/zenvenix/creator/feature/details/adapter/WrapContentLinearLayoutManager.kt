/*
 * A LinearLayoutManager whose layout pass logs an IndexOutOfBoundsException and swallows it
 * instead of letting it propagate, so that pass stops where it failed. Other exceptions still pass
 * through, and the constructor defaults to a vertical, non-reversed layout.
 */
package org.zenvenix.creator.feature.details.adapter

import android.content.Context

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import timber.log.Timber

class WrapContentLinearLayoutManager @JvmOverloads constructor(
    context: Context?,
    orientation: Int = RecyclerView.VERTICAL,
    reverseLayout: Boolean = false
) : LinearLayoutManager(context, orientation, reverseLayout) {
    override fun onLayoutChildren(recycler: RecyclerView.Recycler, state: RecyclerView.State) {
        try {
            super.onLayoutChildren(recycler, state)
        } catch (e: IndexOutOfBoundsException) {
            Timber.e("Error, IndexOutOfBoundsException in RecyclerView happens$e")
        }
    }

}
