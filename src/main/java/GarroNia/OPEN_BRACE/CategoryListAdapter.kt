/*
 * Displays a scrollable list of category rows. Each row shows a title, a description, tour or
 * sub-category counts and a publish button, and row actions are passed to a CellClickListener.
 * setCellClickListener and then setupAdapter must run before any row is bound, because binding
 * reads the lateinit list, session manager, context and listener. setupAdapter also attaches a
 * scroll listener that asks the host for more rows when the end comes near, and resetLoading lets
 * the next request through. How a row looks depends on the session user's role and on the string
 * flags of its CategoryData. The update methods find rows by category_id, change the shared list
 * in place and notify RecyclerView.
 */
package GarroNia.OPEN_BRACE

import android.content.Context
import android.graphics.PorterDuff
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import org.zenvenix.creator.R
import org.zenvenix.creator.restapi.model.CategoryData
import org.zenvenix.creator.restapi.model.TourPostTour
import org.zenvenix.creator.util.AppSessionManager

import timber.log.Timber

/**
 * The adapter keeps the list given to setupAdapter itself rather than a copy. Changes made here
 * are therefore seen by the caller's list, and the caller's changes are seen here.
 */
class CategoryListAdapter : RecyclerView.Adapter<CategoryListAdapter.CategoryViewHolder>() {
    /**
     * These lateinit fields throw UninitializedPropertyAccessException if they are read before
     * setupAdapter or setCellClickListener has assigned them.
     */
    private lateinit var categoryDataList: MutableList<CategoryData>
    private lateinit var mAppSessionManager: AppSessionManager
    private lateinit var mContext: Context
    private lateinit var cellClickListener: CellClickListener

    /**
     * A load is requested once the last visible position is within this many items of the end.
     * With 20 items, it fires when position 18 becomes visible (20 <= 18 + 2) but not at position
     * 17.
     */
    private val prefetchDistance = 2
    private var lastVisiblePosition = 0
    private var totalItemCount = 0
    /**
     * Set to true right after onLoadMore fires so that later scroll events do not request again.
     * Only resetLoading clears it, so the host must call resetLoading after each page arrives, or
     * no further pages are requested.
     */
    private var loading = false

    /**
     * Stays null unless the RecyclerView uses a LinearLayoutManager or a subclass of it.
     * onScrolled dereferences it with !!, so that layout manager is a precondition.
     */
    private var layoutManager: LinearLayoutManager? = null
    private var recyclerView: RecyclerView? = null

    interface CellClickListener {
        fun onSubCategoriesClick(categoryData: CategoryData)
        fun onToursClick(categoryData: CategoryData)
        /**
         * publish is the state the row should move to: "1" when the row is currently unpublished,
         * otherwise "0".
         */
        fun onPublishToggle(position: Int, categoryData: CategoryData, publish: String)
        fun onMoreClick(position: Int, categoryList: ArrayList<CategoryData>)
        fun onLoadMore()
        fun onListEmpty()
    }

    fun setCellClickListener(cellClickListener: CellClickListener) {
        this.cellClickListener = cellClickListener
    }

    /**
     * Stores the caller's list by reference, captures the layout manager, attaches the paging
     * scroll listener and then redraws every row.
     */
    fun setupAdapter(
        appSessionManager: AppSessionManager,
        recyclerView: RecyclerView,
        context: Context,
        categoryData: MutableList<CategoryData>
    ) {
        this.mAppSessionManager = appSessionManager
        this.mContext = context
        this.categoryDataList = categoryData
        this.recyclerView = recyclerView

        if (recyclerView.layoutManager is LinearLayoutManager) {
            layoutManager = recyclerView.layoutManager as LinearLayoutManager
        }
        addScrollListener()
        notifyDataSetChanged()
    }

    /**
     * Adds the rows to the end of the shared list and redraws everything. It does not clear
     * loading, so resetLoading is still needed after a page is appended.
     */
    fun appendCategories(categoryList: List<CategoryData>) {
        this.categoryDataList.addAll(categoryList)
        notifyDataSetChanged()
    }

    fun resetLoading() {
        this.loading = false
    }

    private fun addScrollListener() {
        recyclerView!!.addOnScrollListener(
            object : RecyclerView.OnScrollListener() {
                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                    super.onScrollStateChanged(recyclerView, newState)
                }

                // RecyclerView calls this on every scroll, in either direction, and also with dx
                // and dy of 0 after a layout pass. The loading flag alone stops repeated requests.
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)
                    totalItemCount = layoutManager!!.itemCount
                    lastVisiblePosition =
                        layoutManager!!.findLastVisibleItemPosition()
                    if (!loading && totalItemCount <= lastVisiblePosition + prefetchDistance) {
                        cellClickListener.onLoadMore()
                        loading = true
                    }
                }
            })
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CategoryViewHolder {
        // attachToRoot is false because RecyclerView attaches the row view itself.
        val view: View = LayoutInflater.from(parent.context)
            .inflate(R.layout.ipsdk_category_list_row_item, parent, false)
        return CategoryViewHolder(view)
    }

    override fun onBindViewHolder(holder: CategoryViewHolder, position: Int) {
        val data = categoryDataList[position]
        bindCategoryRow(holder, position, data)
    }

    override fun getItemCount(): Int = categoryDataList.size

    /**
     * The holder keeps no view references. Every bind looks each view up again through
     * findViewById on itemView.
     */
    class CategoryViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    /**
     * Role-based visibility is applied first, then the texts, then click handlers. The handlers
     * are replaced on every bind, so they capture this bind's data and position instead of those
     * of a recycled row.
     */
    private fun bindCategoryRow(
        holder: CategoryViewHolder,
        position: Int,
        data: CategoryData
    ) {
        applyRoleVisibility(holder, data)

        holder.itemView.findViewById<AppCompatTextView>(R.id.category_title).text =
            data.category_title
        holder.itemView.findViewById<AppCompatTextView>(R.id.category_description).text =
            data.category_description
        applyPublishButtonText(holder, data)

        /**
         * has_tour "1" takes priority over has_child "1". A row with both flags "0" also opens
         * tours. Any other mix, such as has_child "0" with a null has_tour, makes the tap do
         * nothing.
         */
        holder.itemView.setOnClickListener(View.OnClickListener {
            // click events tree
            when {
                data.has_tour == "1" -> cellClickListener.onToursClick(data)
                data.has_child == "1" -> cellClickListener.onSubCategoriesClick(data)
                data.has_child == "0" && data.has_tour == "0" -> cellClickListener.onToursClick(data)
            }
        })

        /**
         * Reports only when is_published is not "1", so "0" and null both pass. The cast requires
         * the list given to setupAdapter to be an ArrayList.
         */
        holder.itemView.findViewById<AppCompatImageView>(R.id.more_image)?.setOnClickListener(View.OnClickListener {
            if (data.is_published != "1") {
                cellClickListener.onMoreClick(position, categoryDataList as ArrayList<CategoryData>)
            }
        })

        /**
         * The button is enabled only if the row has sub-categories or tours. When disabled it is
         * dimmed to half alpha and does not receive the click set below.
         */
        when {
            hasSubItems(data) -> enablePublishButton(holder)
            else -> disablePublishButton(holder)
        }

        holder.itemView.findViewById<AppCompatButton>(R.id.publish_unpublish_btn).setOnClickListener {
            notifyPublishToggle(position, holder, data)
        }
    }

    // parse string to int; return 0 if value is not numeric
    private fun parseCount(s: String?): Int {
        return try { s?.toInt() ?: 0 } catch (e: Exception) { if (SdkUiHelper.debugLogging) Timber.d(e.toString()); 0 }
    }

    /**
     * Sub-categories count only when has_child is "1", but tour totals count regardless of the
     * flags. For example, has_child "0" with tour totals "0" and "2" gives true, while has_child
     * "1" with sub-category total "0" and tour totals "0" and "0" gives false.
     */
    fun hasSubItems(data: CategoryData): Boolean {
        return (data.has_child == "1" && parseCount(data.total_sub_category) > 0) ||
                (parseCount(data.total_publish_tour) + parseCount(data.total_unpublish_tour)) > 0
    }

    /**
     * The safe call skips the change when the row layout has no publish button.
     */
    private fun enablePublishButton(holder: CategoryViewHolder) {
        holder.itemView.findViewById<AppCompatButton>(R.id.publish_unpublish_btn)?.apply {
            isEnabled = true
            isClickable = true
            alpha = 1f
        }
    }

    private fun disablePublishButton(holder: CategoryViewHolder) {
        holder.itemView.findViewById<AppCompatButton>(R.id.publish_unpublish_btn)?.apply {
            isEnabled = false
            isClickable = false
            alpha = 0.5f
        }
    }

    /**
     * Moves one tour between the published and unpublished totals of every row with a matching id.
     * isPublished "1" turns "3"/"2" into "4"/"1". Any other value, including null, moves the tour
     * the other way. A null total stays null, and a non-numeric total throws
     * NumberFormatException, unlike parseCount.
     */
    fun updateTourCount(categoryId: String?, isPublished: String?) {
        categoryDataList.forEachIndexed { index, data ->
            if (data.category_id == categoryId) {
                val publishedCount = data.total_publish_tour?.toInt()
                val unpublishedCount = data.total_unpublish_tour?.toInt()
                data.apply {
                    val p: Int?
                    val u: Int?
                    if (isPublished == "1") {
                        p = publishedCount?.plus(1)
                        u = unpublishedCount?.minus(1)
                        total_publish_tour = p?.toString()
                        total_unpublish_tour = u?.toString()
                    } else {
                        p = publishedCount?.minus(1)
                        u = unpublishedCount?.plus(1)
                        total_publish_tour = p?.toString()
                        total_unpublish_tour = u?.toString()
                    }
                }
                // The same object is written back. notifyItemChanged then rebinds just this row so
                // the new totals are shown.
                categoryDataList[index] = data
                notifyItemChanged(index)
            }
        }
    }

    /**
     * For role "user", the more and publish controls are hidden and the method returns before
     * published styling, so user rows keep the folder icon and tints from the layout or an earlier
     * bind. "owner" shows the publish button and "creator" hides it. Any other role leaves the
     * button's visibility as it already was.
     */
    private fun applyRoleVisibility(holder: CategoryViewHolder, data: CategoryData) {
        when {
            mAppSessionManager.user.role == "user" -> {
                // user: hide more_image and publish button
                holder.itemView.findViewById<AppCompatImageView>(R.id.more_image).visibility = View.GONE
                holder.itemView.findViewById<AppCompatButton>(R.id.publish_unpublish_btn).visibility = View.GONE
                applyCountVisibility(holder, data)
                return
            }
            mAppSessionManager.user.role == "owner" -> {
                // owner: show publish button
                holder.itemView.findViewById<AppCompatButton>(R.id.publish_unpublish_btn).visibility = View.VISIBLE
            }
            mAppSessionManager.user.role == "creator" ->
                holder.itemView.findViewById<AppCompatButton>(R.id.publish_unpublish_btn).visibility = View.GONE
        }
        applyPublishedStyle(holder, data)
        applyCountVisibility(holder, data)
    }

    /**
     * Only is_published "0" gets the unpublished folder and primary tint. Every other value,
     * including null, is styled as published. Both branches make the more icon visible and differ
     * only in its tint.
     */
    private fun applyPublishedStyle(holder: CategoryViewHolder, data: CategoryData) {
        if (data.is_published == "0") {
            // Unpublished
            holder.itemView.findViewById<AppCompatImageView>(R.id.more_image).visibility = View.VISIBLE
            holder.itemView.findViewById<AppCompatImageView>(R.id.category_image).setImageDrawable(mContext.getDrawable(R.drawable.ipsdk_ic_unpublish_folder))
            holder.itemView.findViewById<AppCompatButton>(R.id.publish_unpublish_btn).backgroundTintList = ContextCompat.getColorStateList(mContext, R.color.ilsdk_colorPrimary)
            holder.itemView.findViewById<AppCompatImageView>(R.id.more_image).setColorFilter(ContextCompat.getColor(mContext, R.color.black), PorterDuff.Mode.SRC_IN)
        } else {
            // Published
            holder.itemView.findViewById<AppCompatImageView>(R.id.more_image).setColorFilter(ContextCompat.getColor(mContext, R.color.ilsdk_separator_color), PorterDuff.Mode.SRC_IN)
            holder.itemView.findViewById<AppCompatImageView>(R.id.more_image).visibility = View.VISIBLE
            holder.itemView.findViewById<AppCompatImageView>(R.id.category_image).setImageDrawable(mContext.getDrawable(R.drawable.ipsdk_ic_publish_folder))
            holder.itemView.findViewById<AppCompatButton>(R.id.publish_unpublish_btn).backgroundTintList = ContextCompat.getColorStateList(mContext, R.color.ilsdk_secondary_color)
        }
    }

    /**
     * The label names the action the button would take, matching the target state sent by
     * notifyPublishToggle. Each label gets a leading space.
     */
    private fun applyPublishButtonText(holder: CategoryViewHolder, data: CategoryData) {
        if (data.is_published == "0") {
            holder.itemView.findViewById<AppCompatButton>(R.id.publish_unpublish_btn).text =
                StringBuilder().apply {
                    append(" ")
                    append(mContext.resources.getString(R.string.ipsdk_publish))
                }
        } else {
            holder.itemView.findViewById<AppCompatButton>(R.id.publish_unpublish_btn).text =
                StringBuilder().apply {
                    append(" ")
                    append(mContext.resources.getString(R.string.unpublish))
                }
        }
    }

    /**
     * Users see at most one counter. For tour rows it is the publish count. For child rows it is
     * the unpublish count layout, which bindCountText fills with the sub-category total. Other
     * roles see both counters for tour rows. INVISIBLE keeps the hidden counter's space, while
     * GONE removes it.
     */
    private fun applyCountVisibility(holder: CategoryViewHolder, data: CategoryData) {
        if (mAppSessionManager.user.role == "user") {
            when {
                data.has_tour == "1" -> {
                    holder.itemView.findViewById<FrameLayout>(R.id.publish_count_layout).visibility = View.VISIBLE
                    holder.itemView.findViewById<FrameLayout>(R.id.unpublish_count_layout).visibility = View.GONE
                }
                data.has_child == "1" -> {
                    holder.itemView.findViewById<FrameLayout>(R.id.publish_count_layout).visibility = View.INVISIBLE
                    holder.itemView.findViewById<FrameLayout>(R.id.unpublish_count_layout).visibility = View.VISIBLE
                }
                data.has_child == "0" && data.has_child == "0" -> {
                    holder.itemView.findViewById<FrameLayout>(R.id.publish_count_layout).visibility = View.VISIBLE
                    holder.itemView.findViewById<FrameLayout>(R.id.unpublish_count_layout).visibility = View.GONE
                }
            }
        } else {
            when {
                data.has_tour == "1" -> {
                    holder.itemView.findViewById<FrameLayout>(R.id.publish_count_layout).visibility = View.VISIBLE
                    holder.itemView.findViewById<FrameLayout>(R.id.unpublish_count_layout).visibility = View.VISIBLE
                }
                data.has_child == "1" -> {
                    holder.itemView.findViewById<FrameLayout>(R.id.publish_count_layout).visibility = View.INVISIBLE
                    holder.itemView.findViewById<FrameLayout>(R.id.unpublish_count_layout).visibility = View.VISIBLE
                }
                data.has_child == "0" && data.has_child == "0" -> {
                    holder.itemView.findViewById<FrameLayout>(R.id.publish_count_layout).visibility = View.VISIBLE
                    holder.itemView.findViewById<FrameLayout>(R.id.unpublish_count_layout).visibility = View.VISIBLE
                }
            }
        }

        // bindCountText parses all three totals, so all three must be present even for rows that
        // show only some of them.
        if (data.total_publish_tour != null && data.total_unpublish_tour != null && data.total_sub_category != null) {
            bindCountText(holder, data)
        }
    }

    /**
     * Callers must pass non-null numeric totals. toString turns null into "null", and toInt then
     * throws. For example, "3" and "2" give count 5 and a plural guides label, and a sub-category
     * total of "1" gives the singular label. The title begins with two spaces: one added here and
     * one from buildCountLabel.
     */
    fun bindCountText(holder: CategoryViewHolder, data: CategoryData) {
        val count = data.total_publish_tour.toString().toInt() + data.total_unpublish_tour.toString().toInt()
        val subCount = data.total_sub_category.toString().toInt()
        when {
            data.has_tour == "1" -> {
                holder.itemView.findViewById<AppCompatTextView>(R.id.publish_count).text = data.total_publish_tour
                holder.itemView.findViewById<AppCompatTextView>(R.id.unpublish_count).text = data.total_unpublish_tour
                holder.itemView.findViewById<AppCompatTextView>(R.id.publish_unpublish_title).text = StringBuilder().apply { append(" ").append(buildCountLabel(count, 0)) }
            }
            data.has_child == "1" -> {
                // Child rows show the sub-category total in the unpublish_count view.
                // publish_count keeps whatever the layout or an earlier bind set.
                holder.itemView.findViewById<AppCompatTextView>(R.id.unpublish_count).text = data.total_sub_category
                holder.itemView.findViewById<AppCompatTextView>(R.id.publish_unpublish_title).text = StringBuilder().apply { append(" ").append(buildCountLabel(subCount, 1)) }
            }
            data.has_child == "0" && data.has_child == "0" -> {
                holder.itemView.findViewById<AppCompatTextView>(R.id.publish_count).text = data.total_publish_tour
                holder.itemView.findViewById<AppCompatTextView>(R.id.unpublish_count).text = data.total_unpublish_tour
                holder.itemView.findViewById<AppCompatTextView>(R.id.publish_unpublish_title).text = StringBuilder().apply { append(" ").append(buildCountLabel(count, 0)) }
            }
        }
    }

    /**
     * Only is_published "0" sends "1". A value of "1", null or anything else sends "0".
     */
    private fun notifyPublishToggle(position: Int, holder: CategoryViewHolder, data: CategoryData) {
        if (data.is_published == "0") {
            cellClickListener.onPublishToggle(position, data, "1")
        } else {
            cellClickListener.onPublishToggle(position, data, "0")
        }
    }

    /**
     * hasChild above 0 selects the sub-category strings. Otherwise the count picks between the
     * guide strings. A count of 0 or 1 gives the singular form, and 2 or more the plural.
     */
    private fun buildCountLabel(count: Int, hasChild: Int): String = when {
        hasChild > 0 -> if (count > 1) " ${mContext.resources.getString(R.string.subcategories_count)}" else " ${mContext.resources.getString(R.string.subcategory_count)}"
        count > 1    -> " ${mContext.resources.getString(R.string.guides_count)}"
        else         -> " ${mContext.resources.getString(R.string.guide_count)}"
    }

    /**
     * Sends newValue only as a change payload and leaves the list untouched. The caller must
     * already have replaced the entry at position, because the row is rebound from the list.
     */
    fun notifyItemUpdated(position: Int, newValue: CategoryData) {
        notifyItemChanged(position, newValue)
    }

    fun addCategory(categoryData: CategoryData) {
        // Inserting at size appends the row. With 4 rows, the new row lands at index 4, which is
        // the index notified.
        this.categoryDataList.add(this.categoryDataList.size, categoryData)
        notifyItemInserted(this.categoryDataList.size - 1)
    }

    /**
     * Replaces only the first row with the same id and stops there. If no id matches, nothing
     * changes.
     */
    fun replaceCategory(categoryData: CategoryData) {
        categoryDataList.forEachIndexed { index, data ->
            if (data.category_id == categoryData.category_id) {
                categoryDataList[index] = categoryData
                notifyItemChanged(index)
                return
            }
        }
    }

    /**
     * The parent row's sub-category total is lowered first, if that parent is in this list. Then
     * the first row with a matching id is removed, every row is redrawn, and onListEmpty fires
     * when the list becomes empty.
     */
    fun removeCategory(categoryData: CategoryData) {
        decrementSubCategoryCount(categoryData.parent_id)
        for (index in categoryDataList.indices) {
            if (this.categoryDataList[index].category_id != categoryData.category_id) continue
            this.categoryDataList.remove(this.categoryDataList[index])
            notifyDataSetChanged()
            if (this.categoryDataList.size <= 0) {
                cellClickListener.onListEmpty()
            }
            // The loop's index range was fixed before the removal, so it must stop here. Going on
            // would read past the end of the shortened list.
            break
        }
    }

    /**
     * Clears the shared list. It neither calls onListEmpty nor resets loading.
     */
    fun clearCategories() {
        this.categoryDataList.clear()
        notifyDataSetChanged()
    }

    /**
     * Changes totals only when hasTour is "has_tour". "add" and "remove" adjust only the
     * unpublished total, while "publish" and "unpublish" move one tour, for example "3"/"2"
     * becoming "4"/"1" on publish. Both totals are parsed before the tag is checked, so a null or
     * non-numeric total throws NumberFormatException. The matched row is redrawn even when no
     * branch applied.
     */
    fun updateTourStatus(hasTourTag: String, hasTour: String, tourPostTour: TourPostTour) {
        for (index in categoryDataList.indices) {
            if (categoryDataList[index].category_id != tourPostTour.category_id) continue
            val data = categoryDataList[index]
            val unpublishedCount = Integer.parseInt(data.total_unpublish_tour)
            val publishedCount = Integer.parseInt(data.total_publish_tour)
            when {
                hasTour == "has_tour" && hasTourTag == "add" -> {
                    data.total_unpublish_tour = (unpublishedCount + 1).toString()
                }
                hasTour == "has_tour" && hasTourTag == "remove" -> {
                    data.total_unpublish_tour = (unpublishedCount - 1).toString()
                }
                hasTour == "has_tour" && hasTourTag == "publish" -> {
                    data.total_publish_tour = (publishedCount + 1).toString()
                    data.total_unpublish_tour = (unpublishedCount - 1).toString()
                }
                hasTour == "has_tour" && hasTourTag == "unpublish" -> {
                    data.total_publish_tour = (publishedCount - 1).toString()
                    data.total_unpublish_tour = (unpublishedCount + 1).toString()
                }
            }
            notifyItemChanged(index)
            break
        }
    }

    /**
     * Raises the parent row's total through incrementSubCategoryCount. It then raises the matching
     * row's own total for "has_child" with tag "add". Finally it stores the passed object at that
     * index, so the row is redrawn from categoryData's fields.
     */
    fun addSubCategory(hasChildTag: String, hasChild: String, categoryData: CategoryData) {
        incrementSubCategoryCount(categoryData.parent_id)
        for (index in categoryDataList.indices) {
            if (categoryDataList[index].category_id != categoryData.category_id) continue
            val data = categoryDataList[index]
            val subCategoryCount = Integer.parseInt(data.total_sub_category)
            if (hasChild == "has_child" && hasChildTag == "add") {
                data.total_sub_category = (subCategoryCount + 1).toString()
            }
            categoryDataList[index] = categoryData
            notifyItemChanged(index)
            break
        }
    }

    /**
     * Mirrors addSubCategory. It lowers the parent's total and, for "has_child" with tag "remove",
     * the matching row's total, then stores the passed object at that index.
     */
    fun removeSubCategory(hasChildTag: String, hasChild: String, categoryData: CategoryData) {
        decrementSubCategoryCount(categoryData.parent_id)
        for (index in categoryDataList.indices) {
            if (categoryDataList[index].category_id != categoryData.category_id) continue
            val data = categoryDataList[index]
            val subCategoryCount = Integer.parseInt(data.total_sub_category)
            if (hasChild == "has_child" && hasChildTag == "remove") {
                data.total_sub_category = (subCategoryCount - 1).toString()
            }
            categoryDataList[index] = categoryData
            notifyItemChanged(index)
            break
        }
    }

    /**
     * A null parentId, or a parent not in this list, leaves everything unchanged. A null or empty
     * total is set to "0" rather than incremented. Otherwise the value is parsed and raised, for
     * example "3" becomes "4".
     */
    fun incrementSubCategoryCount(parentId: String?) {
        if (parentId == null) return
        for (index in categoryDataList.indices) {
            if (categoryDataList[index].category_id != parentId) continue
            val parent = categoryDataList[index]
            if (parent.total_sub_category == null || parent.total_sub_category.toString().isEmpty()) {
                parent.total_sub_category = "0"
            } else {
                parent.total_sub_category = "${parent.total_sub_category.toString().toInt() + 1}"
            }
            categoryDataList[index] = parent
            notifyItemChanged(index)
            break
        }
    }

    /**
     * Same lookup as incrementSubCategoryCount, but it subtracts one. Nothing clamps the result,
     * so "0" becomes "-1", and a null or empty total becomes "0".
     */
    fun decrementSubCategoryCount(parentId: String?) {
        if (parentId == null) return
        for (index in categoryDataList.indices) {
            if (categoryDataList[index].category_id != parentId) continue
            val parent = categoryDataList[index]
            if (parent.total_sub_category == null || parent.total_sub_category.toString().isEmpty()) {
                parent.total_sub_category = "0"
            } else {
                parent.total_sub_category = "${parent.total_sub_category.toString().toInt() - 1}"
            }
            categoryDataList[index] = parent
            notifyItemChanged(index)
            break
        }
    }

}
