/*
 * RecyclerView adapter for a single-selection list of applications loaded page by page. Clicks go
 * through handleItemClick, which leaves at most one item selected and reports the choice to the
 * SelectionListener, and bound rows show the selection mark and background. Paging uses the
 * hasMorePages flag: loadMore arms it, the scroll listener installed by setup fires loadNextPage
 * once when the last row is visible and disarms it, and clear resets it along with the list.
 */
package org.zenvenix.creator.feature.applications.view

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import org.zenvenix.creator.R
import org.zenvenix.creator.restapi.model.ApplicationData
import org.zenvenix.creator.util.AppSessionManager

class ApplicationListAdapter(context: Context) :
    RecyclerView.Adapter<ApplicationListAdapter.ViewHolder>() {

    private var mContext: Context = context
    private val applications: MutableList<ApplicationData> = ArrayList()
    private var selectionListener: SelectionListener? = null
    private var recyclerView: RecyclerView? = null
    private var layoutManager: LinearLayoutManager? = null
    /**
     * Set by loadMore and cleared before each loadNextPage, so one arming yields at most one page
     * request.
     */
    private var hasMorePages = false

    private lateinit var appSessionManager: AppSessionManager

    // Selects the clicked application, or clears the selection when it was already selected
    private fun handleItemClick(position: Int, applicationData: ApplicationData) {
        // Example: with B selected among A, B, C, tapping A clears B, selects A and reports (0,
        // A); tapping A again clears all and reports (0, null).
        if (!applications[position].isSelected) {
            for (data in applications) {
                data.isSelected = false
            }
            applications[position].isSelected = true
            selectionListener?.onApplicationSelected(position, applicationData)
        } else {
            for (data in applications) {
                data.isSelected = false
            }
            selectionListener?.onApplicationSelected(position, null)
        }
        // A selection change can alter any row, so all rows are rebound rather than one.
        notifyDataSetChanged()
    }

    fun setup(
        context: Context,
        appSessionManager: AppSessionManager,
        recyclerView: RecyclerView,
        applicationList: List<ApplicationData>
    ) {
        mContext = context
        this.appSessionManager = appSessionManager
        this.recyclerView = recyclerView
        // Appends to whatever the adapter already holds instead of replacing it.
        applications.addAll(applicationList)
        // Only a LinearLayoutManager is kept; with any other manager the scroll listener returns
        // early and no next page is ever requested.
        if (recyclerView.layoutManager is LinearLayoutManager) {
            layoutManager = recyclerView.layoutManager as LinearLayoutManager
        }
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                val lastVisibleIndex = layoutManager?.findLastVisibleItemPosition() ?: return
                // Example: with 20 rows and hasMorePages set, scrolling until row 19 is the last
                // visible one requests the next page once; later scroll events see the flag
                // cleared.
                if (hasMorePages && lastVisibleIndex == itemCount - 1) {
                    hasMorePages = false
                    selectionListener?.loadNextPage()
                }
            }
        })
    }

    // A full page came back: reaching the end of the list asks for the next one
    fun loadMore() {
        hasMorePages = true
    }

    fun setSelectionListener(selectionListener: SelectionListener) {
        this.selectionListener = selectionListener
    }

    interface SelectionListener {
        fun onApplicationSelected(position: Int, data: ApplicationData?)
        fun loadNextPage()
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val titleView: TextView = itemView.findViewById(R.id.app_title)
        val selectedImageView: AppCompatImageView = itemView.findViewById(R.id.selected_application_image)
        val containerLayout: ConstraintLayout = itemView.findViewById(R.id.cl_applicationPage_container)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.ipsdk_application_item, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val data = applications[position]
        holder.titleView.text = data.title
        // Selected rows show the check image and the selected background; all others hide the
        // image with GONE and use the unselected background.
        if (data.isSelected) {
            holder.selectedImageView.visibility = View.VISIBLE
            holder.containerLayout.background = ContextCompat.getDrawable(
                mContext,
                R.drawable.ipsdk_application_list_selected_background
            )
        } else {
            holder.selectedImageView.visibility = View.GONE
            holder.containerLayout.background = ContextCompat.getDrawable(
                mContext,
                R.drawable.ipsdk_application_list_unselected_background
            )
        }

        holder.itemView.setOnClickListener { handleItemClick(position, data) }
    }

    override fun getItemCount(): Int {
        return applications.size
    }

    fun clear() {
        applications.clear()
        // Clearing also disarms paging, so no request fires until loadMore is called again.
        hasMorePages = false
        notifyDataSetChanged()
    }
}
