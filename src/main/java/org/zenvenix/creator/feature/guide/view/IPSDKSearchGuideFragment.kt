/*
 * Runs a search screen for tours. Typed text is debounced in postSearch, sent as a paged request
 * through GuideRepository, and delivered back through the listener callbacks into
 * TourGuideAdapter. Choices from the per-item action sheet come back through onActivityResult and
 * start delete, publish or unlock calls; each repository reports back to this fragment, which
 * updates the adapter and sends local broadcasts. The fields query, offset and loading are shared
 * by the search, refresh, load-more and result paths. onViewCreated must run bindViews,
 * initRepositories and setupRecyclerView in that order, and the receiver it registers stays
 * registered until onDestroy.
 */
package org.zenvenix.creator.feature.guide.view

import GarroNia.OPEN_BRACE.AppUtils
import GarroNia.OPEN_BRACE.BaseFragment
import GarroNia.OPEN_BRACE.CreateGuideFragment
import GarroNia.OPEN_BRACE.LoginFragment
import GarroNia.OPEN_BRACE.PushResponseCallback
import GarroNia.OPEN_BRACE.SdkUiHelper
import GarroNia.OPEN_BRACE.TourActionSheet
import GarroNia.OPEN_BRACE.TourCallback
import GarroNia.OPEN_BRACE.TourGuideAdapter
import GarroNia.OPEN_BRACE.TourPublishListener
import GarroNia.OPEN_BRACE.TourUnlockListener
import GarroNia.OPEN_BRACE.ToursLoadListener

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.widget.AutoCompleteTextView
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.Toast

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.SearchView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import org.zenvenix.creator.R
import org.zenvenix.creator.feature.guide.GuideDeleteRepository
import org.zenvenix.creator.feature.guide.GuidePublishRepository
import org.zenvenix.creator.feature.guide.GuideRepository
import org.zenvenix.creator.feature.guide.GuideUnlockRepository
import org.zenvenix.creator.feature.guide.InsightAnalyticsForGuideSearchRepository
import org.zenvenix.creator.feature.home.view.IPSDKHomeDialogActivity
import org.zenvenix.creator.feature.steplist.view.ICSDKStepListFragment
import org.zenvenix.creator.restapi.model.GuideRequestData
import org.zenvenix.creator.restapi.model.PushClientApiResponse
import org.zenvenix.creator.restapi.model.TourDeleteApiResponse
import org.zenvenix.creator.restapi.model.TourDeleteBody
import org.zenvenix.creator.restapi.model.TourPostTour
import org.zenvenix.creator.restapi.model.TourPublishApiResponse
import org.zenvenix.creator.restapi.model.TourPublishBody
import org.zenvenix.creator.restapi.model.TourUnlockApiResponse
import org.zenvenix.creator.restapi.model.TourUnlockBody
import org.zenvenix.creator.util.AppSessionManager
import org.zenvenix.player.feature.insights.LogGuideEvent

/**
 * Implements the loader, unlock, publish, tour, push and adapter-selection callbacks so that every
 * repository created in initRepositories and the adapter can report straight back to this one
 * instance.
 */
internal class IPSDKSearchGuideFragment : BaseFragment(), ToursLoadListener, TourUnlockListener,
    TourPublishListener, TourCallback, PushResponseCallback,
    TourGuideAdapter.OnItemSelectListener {
    companion object {
        /**
         * Packs the arguments under the same keys onCreateView reads, including the
         * "is_serch_view" spelling. If publishedFilter is passed as null, onCreateView reads it
         * back as "1", because Bundle.getString with a default also returns the default for a
         * stored null.
         */
        fun newInstance(
            category_id: String,
            title: String,
            filter: Boolean,
            publishedFilter: String? = "1"
        ): IPSDKSearchGuideFragment {
            return IPSDKSearchGuideFragment().apply {
                arguments = Bundle().apply {
                    putString("category_id", category_id)
                    putString("category_title", title)
                    putBoolean("is_serch_view", filter)
                    putString("is_published", publishedFilter)
                }
            }
        }
    }

    private var categoryId: String? = null
    private var categoryTitle: String? = null
    /**
     * Set to true only when the action sheet returns type 3, and set to false for types 1, 2 and
     * 4.
     */
    private var unlockPending = false
    private var searchView: SearchView? = null
    private var searchText: AutoCompleteTextView? = null
    private var clearButton: AppCompatImageView? = null
    private var backButton: AppCompatImageView? = null

    /**
     * Decides whether buildRequest sends the session's application id when there is no query or no
     * category.
     */
    private var isSearchView = false

    /**
     * Assigned from requireActivity at the start of initRepositories. Any use before that,
     * including the unregister in onDestroy, needs onViewCreated to have run first.
     */
    private lateinit var context: Context
    private lateinit var adapter: TourGuideAdapter

    /**
     * Trimmed text of the last search that actually fired. While it is empty, results are ignored,
     * the list stays hidden and no insight is logged.
     */
    private var query = ""

    /**
     * Stops overlapping requests. loadGuides sets it, and onToursLoaded and onError clear it.
     */
    private var loading = false
    private var retryCount = 0
    /**
     * Start index of the next page. It moves forward by pageSize only when a full page arrives and
     * goes back to 0 on a new search or a pull-to-refresh.
     */
    private var offset = 0
    private val pageSize = 10
    /**
     * Holds only the most recent page, not the whole list shown in the adapter.
     */
    private var tours: List<TourPostTour>? = null

    /**
     * Debounce delay in milliseconds between the last keystroke and the request.
     */
    private val searchDelay = lazy { 1000L }

    private lateinit var guideRepository: GuideRepository
    private lateinit var guideUnlockRepository: GuideUnlockRepository
    private lateinit var guidePublishRepository: GuidePublishRepository
    private lateinit var guideDeleteRepository: GuideDeleteRepository
    private lateinit var insightRepository: InsightAnalyticsForGuideSearchRepository
    private lateinit var sessionManager: AppSessionManager

    /**
     * Used only to debounce searches. Handler() binds to the looper of the thread that creates the
     * fragment.
     */
    val handler = Handler()
    private lateinit var insightEvent: LogGuideEvent
    private var lastResultTime: Long = 0

    private var lastSearchTime: Long = 0
    private var publishedFilter: String? = "1"

    /**
     * One receiver handles the four actions registered in onViewCreated. Every branch unwraps its
     * Parcelable extra with !!, so a broadcast without that extra throws NullPointerException.
     */
    private val tourReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                "update_tour_list" -> {
                    val tour = intent.getParcelableExtra<TourPostTour>("update_tour_data")!!
                    adapter.updateTour(tour)
                }
                "add_tour_list" -> {
                    val tour = intent.getParcelableExtra<TourPostTour>("tour_list_response")!!
                    adapter.addTour(tour)
                    // Passes the added tour on as a "refresh_category_list" broadcast tagged
                    // "add".
                    broadcastCategoryAdded(tour)
                }
                "update_tour_unlock" -> {
                    val tour = intent.getParcelableExtra<TourPostTour>("tour")!!
                    // Forces the tour to unlocked, whatever lock value the sender put in the
                    // extra.
                    tour.is_locked = "0"
                    adapter.setTourLocked(tour)
                }
                "update_tour_publish" -> {
                    // broadcastPublishChanged adds "is_serch_view" to its own broadcast, so this
                    // fragment skips an update it has already applied to the adapter in
                    // onTourPublished.
                    if (!intent.hasExtra("is_serch_view")) {
                        val tour = intent.getParcelableExtra<TourPostTour>("tour")!!
                        adapter.updateTour(tour)
                    }
                }
                else -> Toast.makeText(context, "Action Not Found", Toast.LENGTH_LONG).show()
            }
        }
    }

    private fun initSearchDelay(): Long = searchDelay.value

    /**
     * Looks up the SearchView's internal text field, close button, icon and plate by their
     * appcompat ids. It hides the magnifier and makes the plate transparent. If the SearchView is
     * missing, searchText and clearButton stay null and every later use of them is skipped.
     */
    private fun bindViews(view: View) {
        searchView = view.findViewById(R.id.et_guideListPage_searchView)
        backButton = view.findViewById(R.id.iv_searchGuide_Back)
        searchView?.let {
            searchText = it.findViewById(androidx.appcompat.R.id.search_src_text)
            clearButton = it.findViewById(androidx.appcompat.R.id.search_close_btn)
            val icon = it.findViewById<ImageView>(androidx.appcompat.R.id.search_mag_icon)
            icon.visibility = View.GONE
            icon.setImageDrawable(null)
            it.findViewById<View>(androidx.appcompat.R.id.search_plate).setBackgroundColor(Color.TRANSPARENT)
        }
    }

    private fun hideClearIcon() {
        clearButton?.visibility = View.GONE
    }

    private fun showClearIcon() {
        clearButton?.visibility = View.VISIBLE
    }

    /**
     * Clearing the text with setText("") also fires afterTextChanged with empty text, which hides
     * the empty-state views. The refresh listener is set again so a later pull works.
     */
    private fun bindSearchListeners() {
        if (null == searchView) return
        clearButton?.setOnClickListener { hideKeyboard(context, it)
            query = ""
            searchText?.setText("")
            hideClearIcon()
            setupSwipeRefresh()
            view?.findViewById<AppCompatTextView>(R.id.tv_lbl_search)?.visibility = View.GONE
            view?.findViewById<CardView>(R.id.cv_search_result)?.visibility = View.GONE}
        searchText?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) = Unit
            override fun afterTextChanged(editable: Editable) {
                // Trimming with it <= ' ' removes spaces and control characters. Example: "a" (one
                // character) matches neither branch and leaves the current results as they are;
                // "ab" schedules a search; "  " counts as empty and resets the result views.
                if (editable.toString().trim { it <= ' ' }.length > 1) {
                    postSearch()
                    showClearIcon()
                } else {
                    if (editable.toString().trim { it <= ' ' }.isEmpty()) {
                        hideClearIcon()
                        view?.findViewById<AppCompatTextView>(R.id.tv_lbl_search)?.visibility = View.GONE
                        view?.findViewById<CardView>(R.id.cv_search_result)?.visibility = View.GONE
                        view?.findViewById<AppCompatImageView>(R.id.iv_emptyContainer_icon)?.visibility =
                            View.GONE
                        view?.findViewById<AppCompatTextView>(R.id.tv_emptyContainer_title)?.text = ""
                    }
                }
            }
        })
    }

    /**
     * Each call cancels every pending callback and posts a new one, so only the keystroke made
     * 1000 ms after the last one searches. If a request is still running when the callback fires,
     * it schedules itself again rather than being dropped.
     */
    private fun postSearch() {
        handler.removeCallbacksAndMessages(null)
        handler.postDelayed({
            if (loading) { postSearch(); return@postDelayed }
            // Reads the text when the callback fires, not when the key was typed. Offset and
            // adapter are reset so the results start again from page one.
            query = searchText?.text.toString().trim()
            offset = 0
            adapter.clearTours()
            loadGuides(query.trim())
            showClearIcon()
        }, initSearchDelay())
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Needed so that onPrepareOptionsMenu is called to hide the two menu items.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        categoryId = arguments?.getString("category_id")
        categoryTitle = arguments?.getString("category_title")
        isSearchView = arguments?.getBoolean("is_serch_view") ?: false
        // Defaults to "1" when the argument is absent or null.
        publishedFilter = arguments?.getString("is_published", "1")
        return inflater.inflate(R.layout.ipsdk_search_guide, container, false)
    }

    /**
     * bindViews must come before initRepositories, which wires backButton and searchText.
     * initRepositories must come before setupRecyclerView, whose adapter needs sessionManager and
     * context. Swipe-to-refresh stays disabled until a result or an error comes in. insightEvent
     * is created here because onDestroyView pushes it.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        activity?.let { AppUtils.setTouchListenersToHideKeyboard(view, it) }
        insightEvent = LogGuideEvent(requireActivity())
        bindViews(view)
        initRepositories()
        setupRecyclerView()
        setupSwipeRefresh()
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_to_refresh)?.isEnabled = false
        var filter = IntentFilter("update_tour_list")
        LocalBroadcastManager.getInstance(context).registerReceiver(tourReceiver, filter)
        filter = IntentFilter("add_tour_list")
        LocalBroadcastManager.getInstance(context).registerReceiver(tourReceiver, filter)
        filter = IntentFilter("update_tour_unlock")
        LocalBroadcastManager.getInstance(context).registerReceiver(tourReceiver, filter)
        filter = IntentFilter("update_tour_publish")
        LocalBroadcastManager.getInstance(context).registerReceiver(tourReceiver, filter)
        bindSearchListeners()
    }

    /**
     * Applies the header again each time the base fragment's load hook runs.
     */
    override fun onLoadData() {
        super.onLoadData()
        refreshHeader()
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        menu.findItem(R.id.ipsdk_action_apps)?.isVisible = false
        menu.findItem(R.id.ipsdk_action_logout)?.isVisible = false
        super.onPrepareOptionsMenu(menu)
    }

    /**
     * context is assigned first because every repository and the session manager are built from
     * it. Each repository is given this fragment as its response interface. At the end
     * refreshHeader runs while the adapter does not exist yet, which is why updateListVisibility
     * checks that it has been initialized.
     */
    private fun initRepositories() {
        context = requireActivity()
        guideRepository = GuideRepository(context).apply { setResponseInterface(this@IPSDKSearchGuideFragment) }
        guideUnlockRepository =
            GuideUnlockRepository(context).apply { setResponseInterface(this@IPSDKSearchGuideFragment) }
        guidePublishRepository =
            GuidePublishRepository(context).apply { setResponseInterface(this@IPSDKSearchGuideFragment) }
        guideDeleteRepository =
            GuideDeleteRepository(context).apply { setResponseInterface(this@IPSDKSearchGuideFragment) }
        insightRepository = InsightAnalyticsForGuideSearchRepository(context).apply {
            setResponseInterface(this@IPSDKSearchGuideFragment)
        }
        searchText?.requestFocus()
        sessionManager = AppSessionManager(context)
        // Pops the back stack only while the fragment is still attached, then hides the keyboard
        // using the clicked view.
        backButton?.setOnClickListener { v ->
            if (isAdded) {
                requireActivity().supportFragmentManager.popBackStackImmediate()
            }
            hideKeyboard(context, v)
        }
        searchText?.onFocusChangeListener =
            View.OnFocusChangeListener { _: View, hasFocus: Boolean ->
                val activity: Activity? = activity
                if (hasFocus && activity != null) {
                    AppUtils.showSoftKeyboard(searchText, activity)
                }
            }
        refreshHeader()
    }

    private fun hideKeyboard(context: Context, view: View) {
        SdkUiHelper.hideKeyboard(context, view)
    }

    /**
     * Starts the adapter with an empty ArrayList and makes this fragment its listener, so item
     * taps reach onTourDetailClicked, onMoreClicked and onLoadMore.
     */
    private fun setupRecyclerView() {
        requireView().findViewById<RecyclerView>(R.id.rv_guide_list).layoutManager =
            LinearLayoutManager(context)
        adapter = TourGuideAdapter().apply {
            setup(
                sessionManager,
                requireView().findViewById(R.id.rv_guide_list),
                context,
                ArrayList(),
                true
            )
            listener = this@IPSDKSearchGuideFragment
        }
        view?.findViewById<RecyclerView>(R.id.rv_guide_list)?.adapter = adapter
    }

    private fun setupActionBar() {
        // A nullable cast: a null activity gives null, but an activity of another type throws
        // ClassCastException.
        val act = activity as IPSDKHomeDialogActivity?
        val actionBar = act?.getSupportActionBar()
        // The bar is hidden; the visible title comes through showTitle on the host activity.
        actionBar?.hide()
        actionBar?.setTitle("")
        act?.showTitle(categoryTitle)
        actionBar?.setBackgroundDrawable(
            ContextCompat.getDrawable(
                context,
                R.color.white
            )
        )
        actionBar?.setHomeAsUpIndicator(
            ContextCompat.getDrawable(
                context,
                R.drawable.ipsdk_ic_back_arrow
            )
        )
    }

    /**
     * Sets up the action bar and swipe only when a category title was passed in. List visibility
     * is updated either way.
     */
    private fun refreshHeader() {
        if (null != categoryTitle) {
            setupActionBar()
            setupSwipeRefresh()
        }
        updateListVisibility()
    }

    /**
     * A pull reloads page one of the current query, then turns swipe off. onToursLoaded (with
     * results) or onError turns it back on. With an empty query, loadGuides only hides the
     * progress view.
     */
    private fun setupSwipeRefresh() {
        view?.findViewById<SwipeRefreshLayout>(R.id.swipe_to_refresh)
            ?.setOnRefreshListener {
                offset = 0
                adapter.clearTours()
                loadGuides(query)
                view?.findViewById<SwipeRefreshLayout>(R.id.swipe_to_refresh)?.isRefreshing =
                    false
                view?.findViewById<SwipeRefreshLayout>(R.id.swipe_to_refresh)?.isEnabled =
                    false
            }
    }

    private fun showProgress() {
        view?.findViewById<RelativeLayout>(R.id.progress_bar_layout)?.visibility =
            View.VISIBLE
        view?.findViewById<View>(R.id.progress_bar)?.visibility = View.VISIBLE
        view?.findViewById<RelativeLayout>(R.id.progress_bar_layout)?.isClickable = true
    }

    private fun hideProgress() {
        view?.findViewById<RelativeLayout>(R.id.progress_bar_layout)?.visibility =
            View.GONE
    }

    /**
     * Loads only when there is a non-empty query and no request is already running. Otherwise it
     * just hides the progress view, so a skipped call sends nothing.
     */
    private fun loadGuides(searchQuery: String) {
        if (searchQuery.isNotEmpty() && !loading) {
            showProgress()
            loading = true
            guideRepository.loadTours(buildRequest(searchQuery))
        } else {
            hideProgress()
        }
    }

    /**
     * Builds the request from positional constructor arguments and then overrides fields. The
     * checks use the query field, not the parameter; every caller passes that same value. Example:
     * isSearchView false, query "map", category empty. The middle branch sets application_id to
     * the session id, then the last block sets it back to "" and fills tour_url from the current
     * screen.
     */
    private fun buildRequest(searchQuery: String): GuideRequestData {
        val categoryId = categoryId ?: ""
        val applicationId = sessionManager.applicationId ?: ""
        val requestData = GuideRequestData(
            sessionManager.user.organizationId,
            if (isSearchView) applicationId else "",
            pageSize,
            offset,
            "mobile",
            searchQuery,
            categoryId,
            resolveRoleFilter(),
            null,
            context.packageName,
            sessionManager.selectedLanguage
        )
        // With no query, the category and application values stay as the constructor set them.
        // With a query, the application id is always sent and tour_url is cleared.
        if (query == "") {
            requestData.category_id = categoryId
            requestData.application_id = if (isSearchView) applicationId else ""
        } else {
            requestData.category_id = categoryId
            requestData.application_id = applicationId
            requestData.tour_url = null
        }
        // No category means the request is scoped by the current screen and the role-based
        // published filter instead.
        if (this.categoryId == null || this.categoryId!!.isEmpty()) {
            requestData.category_id = ""
            requestData.application_id = if (isSearchView) applicationId else ""
            requestData.published_guides = resolveRoleFilter()
            requestData.tour_url = sessionManager.currentScreen
        }
        return requestData
    }

    /**
     * Gives "1" only for the role "user" and null for any other role.
     */
    private fun resolveRoleFilter(): String? {
        return if ("user" == sessionManager.user.role) "1" else null
    }

    /**
     * With pageSize 10: a list of 10 moves offset from 0 to 10 and sets adapter.loading to false
     * so more pages can load. A list of 7 leaves offset unchanged. An empty list at offset 0 shows
     * the empty state, and a later empty page keeps the items already shown. Results that arrive
     * after the query was cleared go to the else branch and are not added.
     */
    override fun onToursLoaded(list: List<TourPostTour>) {
        hideProgress()
        loading = false
        if (list.isNotEmpty() && query.trim().isNotEmpty()) {
            lastResultTime = System.currentTimeMillis()
            tours = list
            adapter.appendTours(list)
            if (list.size >= pageSize) {
                offset += pageSize
                adapter.loading = false
            }
            updateListVisibility()
            view?.findViewById<SwipeRefreshLayout>(R.id.swipe_to_refresh)?.isEnabled = true
        } else {
            if (offset < 1) showEmptyState(list)
            adapter.loading = true
        }
        // Logs the adapter's total item count, not the size of this page, and only when the
        // session has an application id.
        if (query.isNotEmpty()) sessionManager.applicationId?.let {
            logSearchEvent(
                it,
                adapter.itemCount,
                "",
                false
            )
        }
    }

    /**
     * Turns swipe-to-refresh back on so the user can retry after a failed request.
     */
    override fun onError(msg: String?) {
        loading = false
        hideProgress()
        view?.findViewById<SwipeRefreshLayout>(R.id.swipe_to_refresh)?.isEnabled = true
        showError(msg)
    }

    /**
     * Shows the same "not found" state as an empty first page.
     */
    override fun onListEmpty() {
        showEmptyState(ArrayList())
    }

    /**
     * Hides the list and its swipe container and shows the empty icon. The list argument is only
     * passed on; showEmptyMessage does not read it.
     */
    private fun showEmptyState(list: List<TourPostTour>) {
        view?.findViewById<SwipeRefreshLayout>(R.id.swipe_to_refresh)?.visibility =
            View.GONE
        view?.findViewById<RecyclerView>(R.id.rv_guide_list)?.visibility = View.GONE
        view?.findViewById<ConstraintLayout>(R.id.cl_emptyContainer_rootView)?.visibility =
            View.VISIBLE
        view?.findViewById<AppCompatImageView>(R.id.iv_emptyContainer_icon)?.visibility =
            View.VISIBLE
        view?.findViewById<AppCompatImageView>(R.id.iv_emptyContainer_icon)
            ?.setImageResource(R.drawable.ipsdk_ic_empty_guide)
        view?.findViewById<AppCompatTextView>(R.id.tv_lbl_search)?.visibility = View.GONE
        view?.findViewById<CardView>(R.id.cv_search_result)?.visibility = View.GONE
        showEmptyMessage(list)
    }

    /**
     * The isInitialized check is needed because refreshHeader calls this from initRepositories
     * before the adapter exists. The empty container is hidden even when the list is not shown.
     */
    private fun updateListVisibility() {
        if (::adapter.isInitialized && adapter.itemCount > 0 && query.trim()
                .isNotEmpty()) {
            view?.findViewById<SwipeRefreshLayout>(R.id.swipe_to_refresh)?.visibility =
                View.VISIBLE
            view?.findViewById<RecyclerView>(R.id.rv_guide_list)?.visibility = View.VISIBLE
            view?.findViewById<AppCompatTextView>(R.id.tv_lbl_search)?.visibility =
                View.VISIBLE
            view?.findViewById<CardView>(R.id.cv_search_result)?.visibility = View.VISIBLE
        }
        view?.findViewById<ConstraintLayout>(R.id.cl_emptyContainer_rootView)?.visibility =
            View.GONE
    }

    /**
     * Shows the "not found" title with an empty description.
     */
    private fun showEmptyMessage(list: List<TourPostTour>) {
        view?.findViewById<ConstraintLayout>(R.id.cl_emptyContainer_rootView)?.visibility =
            View.VISIBLE
        view?.findViewById<AppCompatTextView>(R.id.tv_emptyContainer_title)?.visibility =
            View.VISIBLE
        view?.findViewById<AppCompatTextView>(R.id.tv_emptyContainer_title)?.text =
            context.resources.getString(R.string.ipsdk_search_guide_not_found)
        view?.findViewById<AppCompatTextView>(R.id.tv_emptyContainer_description)?.text = ""
    }

    /**
     * Logs the tap as a search event with viewResults true only while a search is active, then
     * opens the step list for the tour, passing publishedFilter on.
     */
    override fun onTourDetailClicked(applicationId: String?, tour: TourPostTour, tourCount: Int) {
        if (query.isNotEmpty() && applicationId != null) {
            logSearchEvent(applicationId, tourCount, tour.tour_id.toString(), true)
        }
        addFragment(
            R.id.container, ICSDKStepListFragment.newInstance(
                tour.tour_id.toString(),
                tour.tour_title.toString(), publishedFilter
            ),
            ICSDKStepListFragment::class.java.simpleName
        )
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Pushes the search insights collected by logSearchEvent while the view was alive.
        insightEvent.pushSearchInsights()
    }

    /**
     * Request code 1 on the target fragment is what onActivityResult checks to receive the sheet's
     * choice.
     */
    override fun onMoreClicked(position: Int, tour: TourPostTour) {
        val actionSheet = TourActionSheet.newInstance(
            context, position, tour,
            sessionManager.user
        )
        actionSheet.setTargetFragment(this, 1)
        actionSheet.show(requireActivity().supportFragmentManager, TourActionSheet::class.java.simpleName)
    }

    override fun onListRefreshRequested() {
        if (isAdded) {
            requireActivity().supportFragmentManager.popBackStackImmediate()
        }
    }

    /**
     * offset is 0 or a multiple of pageSize, so a value over 1 means at least one full page has
     * arrived. Load-more does nothing before that.
     */
    override fun onLoadMore() {
        if (offset > 1) loadGuides(query)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Acts only on request code 1 from the action sheet with result code 1. A missing Intent
        // is ignored, but a missing "tour" extra throws because of the !!.
        if (requestCode == 1 && resultCode == 1) {
            if (null != data) {
                val responseType = data.getIntExtra("type", -1)
                val tour =
                    data.getParcelableExtra<TourPostTour>("tour")!!
                // Types: 1 deletes, 2 toggles published, 3 opens the editor, 4 unlocks. Any other
                // type does nothing.
                when (responseType) {
                    1 -> {
                        unlockPending = false
                        deleteTour(tour)
                    }
                    2 -> {
                        unlockPending = false
                        // Unpublished and locked: unlock with forPublish true, and onTourUnlocked
                        // then publishes. Unpublished and unlocked: publish now. Published: ask
                        // first, and a confirm calls publishTour, which toggles the state back.
                        if (tour.is_published == "0") {
                            if (tour.is_locked == "1") unlockTour(tour, true)
                            else publishTour(tour)
                        } else {
                            confirmUnpublish(tour)
                        }
                    }
                    3 -> {
                        unlockPending = true
                        openTourDetail(tour, true)
                    }
                    4 -> {
                        unlockPending = false
                        unlockTour(tour, false)
                    }
                }
            }
        }
    }

    /**
     * Opens the login screen in the shared container.
     */
    private fun openLogin() {
        addFragment(
            R.id.container, LoginFragment(),
            LoginFragment::class.java.simpleName
        )
    }

    /**
     * Opens the tour in the create screen in edit mode, with canEdit passed through.
     */
    private fun openTourDetail(tour: TourPostTour, canEdit: Boolean) {
        addFragment(
            R.id.container, CreateGuideFragment.newInstanceForEdit(tour, canEdit),
            CreateGuideFragment::class.java.simpleName
        )
    }

    /**
     * Shows progress; onTourDeleted hides it when the repository reports back.
     */
    private fun deleteTour(tour: TourPostTour) {
        showProgress()
        guideDeleteRepository.deleteTour(tour, buildDeleteBody(tour))
    }

    /**
     * Publish and unpublish use this same call; onTourPublished works out the new state from the
     * tour's current value.
     */
    private fun publishTour(tour: TourPostTour) {
        showProgress()
        guidePublishRepository.publishTour(tour, buildPublishBody(tour))
    }

    private fun unlockTour(tour: TourPostTour, forPublish: Boolean) {
        showProgress()
        guideUnlockRepository.unlockTour(tour, buildUnlockBody(tour), forPublish)
    }

    /**
     * Only the tour id is set on the delete, publish and unlock bodies.
     */
    private fun buildDeleteBody(tour: TourPostTour): TourDeleteBody {
        val requestBody = TourDeleteBody()
        requestBody.tour_id = tour.tour_id.toString()
        return requestBody
    }

    private fun buildPublishBody(tour: TourPostTour): TourPublishBody {
        val requestBody = TourPublishBody()
        requestBody.tour_id = tour.tour_id
        return requestBody
    }

    private fun buildUnlockBody(tour: TourPostTour): TourUnlockBody {
        val requestBody = TourUnlockBody()
        requestBody.tour_id = tour.tour_id
        return requestBody
    }

    /**
     * This fragment's own receiver also gets the broadcast and marks the tour unlocked a second
     * time.
     */
    private fun broadcastUnlockUpdate(tour: TourPostTour) {
        val intent = Intent("update_tour_unlock").putExtra("tour", tour)
        AppUtils.sendLocalBroadcast(context, intent)
    }

    /**
     * Shows the published dialog only when a published filter is set; its OK listener does
     * nothing.
     */
    private fun showAlert(tourType: String, publishedFilter: String?) {
        if (publishedFilter != null) {
            SdkUiHelper.showGuidePublishedDialog(context, getString(R.string.ipsdk_ok), null, tourType, publishedFilter) { _, _ ->
            }
        }
    }

    /**
     * "1" shows the published message; any other value shows the unpublished one.
     */
    private fun showPublishToast(publishState: String) {
        if (publishState == "1") Toast.makeText(
            context,
            context.resources.getString(R.string.ipsdk_guide_published),
            Toast.LENGTH_SHORT
        ).show()
        else Toast.makeText(
            context,
            context.resources.getString(R.string.ipsdk_guide_unpublished),
            Toast.LENGTH_SHORT
        ).show()
    }

    override fun onSessionExpired() {
        // The explicit supertype is needed because more than one implemented interface declares
        // onSessionExpired.
        super<ToursLoadListener>.onSessionExpired()
        AppSessionManager(requireContext())
        AppUtils.sendSessionExpireEvent(requireActivity())
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the four registrations in onViewCreated. The receiver keeps updating the
        // adapter between onDestroyView and onDestroy.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(tourReceiver)
    }

    /**
     * Only the positive button acts, by calling publishTour; cancel leaves the tour as it is.
     */
    private fun confirmUnpublish(
        tour: TourPostTour
    ) {
        SdkUiHelper.showAlertDialog(
            context,
            "",
            getString(R.string.un_publish_guide_message),
            getString(R.string.unpublish),
            getString(R.string.ipsdk_cancel)
        ) { _, which -> if (which == DialogInterface.BUTTON_POSITIVE) publishTour(tour) }
    }

    /**
     * The four category broadcasts below share the action "refresh_category_list" and differ only
     * in the "has_tour_tag" value.
     */
    private fun broadcastCategoryAdded(tour: TourPostTour) {
        val intent =
            Intent("refresh_category_list").putExtra("has_tour_tag", "add").putExtra("has_tour", "has_tour")
                .putExtra("tour_list_response", tour)
        AppUtils.sendLocalBroadcast(context, intent)
    }

    private fun broadcastCategoryRemoved(tour: TourPostTour) {
        val intent =
            Intent("refresh_category_list").putExtra("has_tour_tag", "remove").putExtra("has_tour", "has_tour")
                .putExtra("tour_list_response", tour)
        AppUtils.sendLocalBroadcast(context, intent)
    }

    private fun broadcastCategoryPublished(tour: TourPostTour) {
        val intent =
            Intent("refresh_category_list").putExtra("has_tour_tag", "publish").putExtra("has_tour", "has_tour")
                .putExtra("tour_list_response", tour)
        AppUtils.sendLocalBroadcast(context, intent)
    }

    private fun broadcastCategoryUnpublished(tour: TourPostTour) {
        val intent =
            Intent("refresh_category_list").putExtra("has_tour_tag", "unpublish").putExtra("has_tour", "has_tour")
                .putExtra("tour_list_response", tour)
        AppUtils.sendLocalBroadcast(context, intent)
    }

    /**
     * Flips the local lock flag ("1" becomes "0", anything else becomes "1") without reading it
     * from the response. When shouldPublish is true, the publish request starts straight away and
     * shows progress again; otherwise the first response message is toasted.
     */
    override fun onTourUnlocked(response: TourUnlockApiResponse, tour: TourPostTour, shouldPublish: Boolean) {
        hideProgress()
        val unlockState = if (tour.is_locked == "1") "0" else "1"
        tour.is_locked = unlockState
        adapter.setTourLocked(tour)
        if (shouldPublish) publishTour(tour)
        else showToast(response.message[0])
        broadcastUnlockUpdate(tour)
    }

    /**
     * Sends only the published flag, with no tour attached.
     */
    private fun broadcastPublishNotify(tour: TourPostTour) {
        val intent = Intent("update_tour_publish_notify").putExtra("tour_is_published", tour.is_published)
        AppUtils.sendLocalBroadcast(context, intent)
    }

    /**
     * Sends two broadcasts: a count update carrying the category id, and the tour update marked
     * "is_serch_view" so this fragment's own receiver skips it.
     */
    private fun broadcastPublishChanged(tour: TourPostTour) {
        val countIntent = Intent("tour_published_count").putExtra("tour_is_published", tour.is_published)
            .putExtra("category_id", tour.category_id)
        AppUtils.sendLocalBroadcast(context, countIntent)
        val updateIntent = Intent("update_tour_publish").putExtra("tour_is_published", tour.is_published)
            .putExtra("tour", tour).putExtra("is_serch_view", true)
        AppUtils.sendLocalBroadcast(context, updateIntent)
    }

    /**
     * Works out the new state locally: "1" becomes "0", anything else becomes "1". Example:
     * is_published "0" gives "1", so the published toast and the dialog are shown before the
     * broadcasts and the adapter update.
     */
    override fun onTourPublished(response: TourPublishApiResponse, tour: TourPostTour) {
        hideProgress()
        val publishState = if (tour.is_published == "1") "0" else "1"
        showPublishToast(publishState)
        tour.is_published = publishState
        if (publishState == "1") showAlert(tour.tour_type, publishedFilter)
        broadcastPublishChanged(tour)
        adapter.setTourPublished(tour)
    }

    /**
     * Removes the tour from this list and tells the category list to drop it.
     */
    override fun onTourDeleted(response: TourDeleteApiResponse, tour: TourPostTour) {
        hideProgress()
        Toast.makeText(
            context,
            context.resources.getString(R.string.ipsdk_guide_deleted),
            Toast.LENGTH_SHORT
        ).show()
        adapter.removeTour(tour)
        broadcastCategoryRemoved(tour)
    }

    /**
     * Push responses cause no change on this screen.
     */
    override fun onPushResponse(response: PushClientApiResponse) {
    }

    /**
     * Records the time, then passes the current query, the result count as a string, the view flag
     * and the user key to the insight collector that onDestroyView pushes.
     */
    private fun logSearchEvent(applicationId: String, results: Int, tourId: String, viewResults: Boolean) {
        lastSearchTime = System.currentTimeMillis()
        insightEvent.collectSearchEvent(query, results.toString(), viewResults, sessionManager.user.userKey)
    }
}
