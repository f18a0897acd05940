/*
 * Shows organizations as rows in a RecyclerView, and a tap leaves at most one of them selected.
 * Call initialize before the list is laid out, because the list and context are late-initialized.
 * Call setOnItemSelectListener before any row is tapped. A tap goes through handleItemClick, which
 * rewrites the isSelected flags on the shared OrgData objects, reports the choice or a null
 * deselection to the listener, then redraws every row. onBindViewHolder reads those flags to
 * choose the check icon and background.
 */
package org.zenvenix.creator.feature.organizationList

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
import org.zenvenix.creator.restapi.model.OrgData
import org.zenvenix.creator.util.AppSessionManager

class OrganizationListAdapter(context: Context) :
    RecyclerView.Adapter<OrganizationListAdapter.ViewHolder>() {

    private lateinit var mContext: Context
    /**
     * Kept by reference: the list given to initialize is the same object that addOrgs and
     * clearOrgs change.
     */
    private lateinit var orgs: MutableList<OrgData>
    private lateinit var onItemSelectListener: OnItemSelectListener
    private var recyclerView: RecyclerView? = null
    private val defaultViewType = 2
    private var firstVisibleIndex = 0
    private var lastVisibleIndex = 0
    private var selectionEnabled = false
    private var layoutManager: LinearLayoutManager? = null

    private lateinit var appSessionManager : AppSessionManager

    // Selects the clicked org, or clears the selection when it was already selected
    private fun handleItemClick(position: Int, orgData: OrgData) {
        // Example: with row 2 selected, tapping row 4 clears row 2, selects row 4 and reports (4,
        // org). Tapping row 4 again clears every flag and reports (4, null).
        if(!orgs[position].isSelected) {
            for (data in orgs) {
                data.isSelected = false
            }
            orgs[position].isSelected = true
            onItemSelectListener.onItemSelected(position,orgData)
        }
        else{
            for (data in orgs) {
                data.isSelected = false
            }
            onItemSelectListener.onItemSelected(position,null)
        }
        // A full refresh is needed because two rows can change at once, the old selection and the
        // new one.
        notifyDataSetChanged()
    }

    fun initialize(
        context: Context,
        appSessionManager: AppSessionManager,
        recyclerView: RecyclerView,
        orgList: MutableList<OrgData>
    ) {
        mContext = context
        this.appSessionManager = appSessionManager
        this.orgs = orgList
        this.recyclerView = recyclerView
        // The layoutManager field stays null for any other kind of layout manager.
        if (recyclerView.layoutManager is LinearLayoutManager) {
            layoutManager = recyclerView.layoutManager as LinearLayoutManager
        }
    }

    fun addOrgs(orgList: List<OrgData>) {
        this.orgs.addAll(orgList)
        notifyDataSetChanged()
    }

    fun disableSelection() {
        selectionEnabled = false
    }

    fun setOnItemSelectListener(onItemSelectListener: OnItemSelectListener) {
        this.onItemSelectListener = onItemSelectListener
    }

    interface OnItemSelectListener {
        fun onItemSelected(position: Int, orgData: OrgData?)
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
        val data = orgs[position]
        holder.titleView.text = data.name
        // Holders are recycled, so both branches set both the icon visibility and the background.
        // This keeps a reused row from showing the previous row's state.
        if(data.isSelected){
            holder.selectedImageView.visibility = View.VISIBLE
            holder.containerLayout.background = (ContextCompat.getDrawable(
                mContext,
                R.drawable.ipsdk_application_list_selected_background
            ))
        }
        else{
            holder.selectedImageView.visibility = View.GONE
            holder.containerLayout.background = (ContextCompat.getDrawable(
                mContext,
                R.drawable.ipsdk_application_list_unselected_background
            ))
        }

        // The position is captured at bind time; the full refresh after every tap and every list
        // change rebinds rows with current indexes.
        holder.itemView.setOnClickListener { handleItemClick(position, data) }

    }

    override fun getItemCount(): Int {
        return orgs.size
    }

    fun clearOrgs() {
        orgs.clear()
        notifyDataSetChanged()
    }

}
