/*
 * Shows a paged list of tours in a RecyclerView and reports clicks, load-more and empty-list
 * events to an OnItemSelectListener. setup wires in the data list, session and RecyclerView and
 * registers a scroll listener. That listener asks for the next page when the user nears the end,
 * then sets loading to block repeat requests. Callers then grow or edit the same list through
 * appendTours, addTour, updateTour, the set methods and removeTour, and each method refreshes the
 * affected rows.
 */
package GarroNia.OPEN_BRACE

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import org.zenvenix.creator.R
import org.zenvenix.creator.restapi.model.TourPostTour
import org.zenvenix.creator.util.AppSessionManager

class TourGuideAdapter : RecyclerView.Adapter<TourGuideAdapter.TourViewHolder>() {
    /**
     * The list is the caller's own mutable list, not a copy, so the adapter's edits change it too.
     */
    private lateinit var tourList: MutableList<TourPostTour>
    private lateinit var sessionManager: AppSessionManager
    lateinit var listener: OnItemSelectListener
    private lateinit var context: Context

    private var recyclerView: RecyclerView? = null
    private var layoutManager: LinearLayoutManager? = null
    private val loadThreshold = 2
    private var lastVisiblePosition = 0
    private var totalItemCount = 0
    private var showCategory : Boolean = false
    var loading: Boolean = false

    /**
     * setup must run before binding, because tourList, sessionManager and context are lateinit and
     * are read in getItemCount and onBindViewHolder.
     */
    fun setup(
        appSessionManager: AppSessionManager,
        recyclerView: RecyclerView,
        context: Context,
        tours: MutableList<TourPostTour>,
        showCategory: Boolean = false
    ) {
        this.sessionManager = appSessionManager
        this.context = context
        this.tourList = tours
        this.showCategory = showCategory
        this.recyclerView = recyclerView
        // Only a LinearLayoutManager is kept, since findLastVisibleItemPosition comes from it.
        if (recyclerView.layoutManager is LinearLayoutManager) {
            this.layoutManager = recyclerView.layoutManager as LinearLayoutManager
        }
        addScrollListener()
        notifyDataSetChanged()
    }

    private fun addScrollListener() {
        recyclerView!!.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                totalItemCount = this@TourGuideAdapter.layoutManager!!.itemCount
                lastVisiblePosition = this@TourGuideAdapter.layoutManager!!.findLastVisibleItemPosition()

                // With 20 items and a threshold of 2, a load fires once the last visible position
                // reaches 18 (20 <= 20). At 17 it does not (20 <= 19 is false).
                if (!this@TourGuideAdapter.loading && totalItemCount <= lastVisiblePosition + loadThreshold) {
                    this@TourGuideAdapter.listener.onLoadMore()
                    // loading is only ever set to true here. It is public, so it has to be reset
                    // to false elsewhere before another onLoadMore can fire.
                    this@TourGuideAdapter.loading = true
                }
            }
        })
    }

    private fun hideKeyboard(context: Context,view: View) {
        SdkUiHelper.hideKeyboard(context,view)
    }

    fun appendTours(toursList: List<TourPostTour>) {
        this.tourList.addAll(toursList)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TourViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.icsdk_guide_item, parent, false)
        return TourViewHolder(view)
    }

    override fun onBindViewHolder(holder: TourViewHolder, position: Int) {
        val tour = tourList[position]

        holder.titleView.text = tour.tour_title
        if (showCategory) {
            holder.folderNameView.visibility = View.VISIBLE
            holder.folderNameView.text = tour.category_title
        } else {
            holder.folderNameView.visibility = View.GONE
        }

        // Accounts whose role is exactly "user" get no more-options button.
        if (sessionManager.user.role == "user") {
            holder.moreButton.visibility = View.GONE
        } else {
            holder.moreButton.visibility = View.VISIBLE
        }

        // Only the string "0" counts as unpublished, and any other value gets the published
        // background.
        if (tour.is_published == "0") {
            holder.iconBackground.setBackgroundResource(R.drawable.icsdk_guide_icon_backgroud_gray)
        } else {
            holder.iconBackground.setBackgroundResource(R.drawable.icsdk_guide_icon_backgroud_published)
        }

        // smartTip is checked first, so a tour_type containing both markers gets the tooltip icon.
        if (tour.tour_type.contains("smartTip")) {
            holder.imageView.setImageResource(R.drawable.icsdk_ic_tooltip_guide)
        } else if(tour.tour_type.contains("onboarding_tour")){
            holder.imageView.setImageResource(R.drawable.icsdk_ic_tutorial_guide)
        } else {
            holder.imageView.setImageResource(R.drawable.icsdk_ic_gray_play_button)
        }

        // More options click
        holder.moreButton.setOnClickListener {
            listener.onMoreClicked(position, tour)
        }

        // Item click
        holder.itemView.setOnClickListener {
            // The current list size is passed as the tour count, and the keyboard is hidden after
            // the listener runs.
            listener.onTourDetailClicked(tour.application_id,tour, tourList.size)
            hideKeyboard(context,holder.itemView)
        }
    }

    override fun getItemCount(): Int = tourList.size


    fun addTour(tourPostTour: TourPostTour) {
        // With 5 tours, the new one lands at index 5, and notifyItemInserted(5) animates just that
        // row.
        tourList.add(tourList.size, tourPostTour)
        notifyItemInserted(tourList.size - 1)
    }

    fun updateTour(tourPostTour: TourPostTour) {
        // Tours are matched by tour_id. Only the first match is replaced, and nothing happens if
        // there is none.
        for (i in tourList.indices) {
            if (tourList[i].tour_id == tourPostTour.tour_id) {
                tourList[i] = tourPostTour
                notifyItemChanged(i)
                break
            }
        }
    }

    fun setTourLocked(tourListItem: TourPostTour) {
        for (i in tourList.indices) {
            if (tourList[i].tour_id == tourListItem.tour_id) {
                // Only is_locked is copied onto the existing object, and its other fields stay as
                // they were.
                tourList[i].is_locked = tourListItem.is_locked
                notifyItemChanged(i)
                break
            }
        }
    }

    fun setTourPublished(tourListItem: TourPostTour) {
        for (i in tourList.indices) {
            if (tourList[i].tour_id == tourListItem.tour_id) {
                tourList[i].is_published = tourListItem.is_published
                notifyItemChanged(i)
                break
            }
        }
    }

    fun removeTour(tourListItem: TourPostTour) {
        var index = -1
        for (tour in tourList) {
            // The index is incremented before the comparison, so it equals the current element's
            // position. The break right after removeAt stops iterating a list that has just
            // changed.
            index++
            if (tour.tour_id == tourListItem.tour_id) {
                tourList.removeAt(index)
                notifyDataSetChanged()
                // onListEmpty fires only when this removal leaves the list empty. clearTours does
                // not call it.
                if (tourList.isNullOrEmpty() || tourList.size <=0) {
                    listener.onListEmpty()
                }
                break
            }
        }
    }

    fun clearTours() {
        tourList.clear()
        notifyDataSetChanged()
    }

    interface OnItemSelectListener {
        fun onTourDetailClicked(applicationId: String?, tour: TourPostTour,tourCount: Int)
        fun onMoreClicked(position: Int, tour: TourPostTour)
        fun onLoadMore()
        fun onListRefreshRequested()
        fun onListEmpty()
    }

    class TourViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val titleView: TextView = itemView.findViewById(R.id.tvTourTitle)
        val imageView: AppCompatImageView = itemView.findViewById(R.id.ivTourImage)
        val moreButton: AppCompatImageView = itemView.findViewById(R.id.ivMore)
        val folderNameView: TextView = itemView.findViewById(R.id.tvFolderName)
        /**
         * Each view is looked up once per holder and then reused on every rebind.
         */
        var iconBackground: LinearLayout = itemView.findViewById(R.id.ll_guide_icon_background)
    }
}
