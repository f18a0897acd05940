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
    private lateinit var Orgs: MutableList<OrgData>
    private lateinit var onItemSelectListener: OnItemSelectListener
    private var recyclerView: RecyclerView? = null
    private val defaultViewType = 2
    private var firstVisibleIndex = 0
    private var lastVisibleIndex = 0
    private var selectionEnabled = false
    private var layoutManager: LinearLayoutManager? = null

    private lateinit var appSessionManager : AppSessionManager

    // Selects the clicked org, or clears the selection when it was already selected
    private fun handleItemClick(adapter: OrganizationListAdapter,position: Int, orgData: OrgData, view: View
    ) {
        if(!adapter.Orgs[position].isSelected) {
            for (data in adapter.Orgs) {
                data.isSelected = false
            }
            adapter.Orgs[position].isSelected = true
            adapter.onItemSelectListener.onItemSelected(position,orgData)
        }
        else{
            for (data in adapter.Orgs) {
                data.isSelected = false
            }
            adapter.onItemSelectListener.onItemSelected(position,null)
        }
        adapter.notifyDataSetChanged()
    }

    fun initialize(
        context: Context,
        appSessionManager: AppSessionManager,
        recycler_view_guide_list: RecyclerView,
        OrgList: MutableList<OrgData>
    ) {
        mContext = context
        this.appSessionManager = appSessionManager
        this.Orgs = OrgList
        this.recyclerView = recycler_view_guide_list
        if (recycler_view_guide_list.layoutManager is LinearLayoutManager) {
            layoutManager = recycler_view_guide_list.layoutManager as LinearLayoutManager
        }
    }

    fun addOrgs(appList: List<OrgData>) {
        this.Orgs.addAll(appList)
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
        val data = Orgs[position]
        holder.titleView.text = data.name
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

        holder.itemView.setOnClickListener { v -> handleItemClick(this@OrganizationListAdapter, position,data, v) }

    }

    override fun getItemCount(): Int {
        return Orgs.size
    }

    fun clearOrgs() {
        Orgs.clear()
        notifyDataSetChanged()
    }

}
