/*
 * Shows a paged list of guides for one category and lets the user create, edit, delete, unlock and
 * publish them, and also publish or unpublish the whole category. The arguments set by newInstance
 * choose the category, title, search mode and published state. onViewCreated then wires the search
 * field, repositories, list, swipe refresh and floating add menu, and requests the first page.
 * Each repository reports back through the listener methods this fragment implements, and those
 * update the adapter, progress bar, options menu and empty state. Choices made in TourActionSheet
 * return through onActivityResult, and changes made on other screens arrive as local broadcasts
 * handled by tourUpdateReceiver.
 */
package org.zenvenix.creator.feature.guide.view

import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AutoCompleteTextView
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.ActionBar
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.SearchView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.floatingactionbutton.FloatingActionButton
import org.zenvenix.creator.R
import org.zenvenix.creator.feature.categorylist.CategoryPublishRepository
import org.zenvenix.creator.feature.guide.GuideDeleteRepository
import org.zenvenix.creator.feature.guide.GuidePublishRepository
import org.zenvenix.creator.feature.guide.GuideRepository
import org.zenvenix.creator.feature.guide.GuideUnlockRepository
import org.zenvenix.creator.feature.guide.InsightAnalyticsForGuideSearchRepository
import org.zenvenix.creator.feature.home.view.IPSDKHomeDialogActivity
import org.zenvenix.creator.feature.steplist.view.ICSDKStepListFragment
import org.zenvenix.creator.restapi.model.CategoryData
import org.zenvenix.creator.restapi.model.GuideRequestData
import org.zenvenix.creator.restapi.model.PublishCategoryApiResponse
import org.zenvenix.creator.restapi.model.PublishCategoryBody
import org.zenvenix.creator.restapi.model.PushClientApiResponse
import org.zenvenix.creator.restapi.model.TourDeleteApiResponse
import org.zenvenix.creator.restapi.model.TourDeleteBody
import org.zenvenix.creator.restapi.model.TourPostTour
import org.zenvenix.creator.restapi.model.TourPublishApiResponse
import org.zenvenix.creator.restapi.model.TourPublishBody
import org.zenvenix.creator.restapi.model.TourUnlockApiResponse
import org.zenvenix.creator.restapi.model.TourUnlockBody
import org.zenvenix.creator.util.AppSessionManager
import GarroNia.OPEN_BRACE.AppUtils
import GarroNia.OPEN_BRACE.BaseFragment
import GarroNia.OPEN_BRACE.CategorySelectionListener
import GarroNia.OPEN_BRACE.CreateGuideFragment
import GarroNia.OPEN_BRACE.CreateTooltipGuideFragment
import GarroNia.OPEN_BRACE.LoginFragment
import GarroNia.OPEN_BRACE.ProfileFragment
import GarroNia.OPEN_BRACE.PushResponseCallback
import GarroNia.OPEN_BRACE.SdkUiHelper
import GarroNia.OPEN_BRACE.TourActionSheet
import GarroNia.OPEN_BRACE.TourCallback
import GarroNia.OPEN_BRACE.TourGuideAdapter
import GarroNia.OPEN_BRACE.TourPublishListener
import GarroNia.OPEN_BRACE.TourUnlockListener
import GarroNia.OPEN_BRACE.ToursLoadListener

/**
 * Implements the listener interfaces that initRepositories and setupRecyclerView register it with,
 * so a single instance receives list, unlock, publish, delete, category-publish and item
 * callbacks. View.OnClickListener serves the floating add button, its overlay and two of its
 * option rows.
 */
class IPSDKGuideFragment :
    BaseFragment(),
    ToursLoadListener,
    TourUnlockListener,
    TourPublishListener,
    TourCallback,
    PushResponseCallback,
    TourGuideAdapter.OnItemSelectListener,
    CategorySelectionListener,
    View.OnClickListener {

    // ── SearchView ──
    private var searchView: SearchView? = null
    /**
     * Inner text field of the SearchView, found by the AppCompat id. initSearchViews removes its
     * key listener, so its text changes only through setText calls made here.
     */
    private var searchEditText: AutoCompleteTextView? = null
    /**
     * The SearchView's own close button. setupSearchListeners gives it a handler that also clears
     * searchQuery and reloads the list.
     */
    private var clearButton: AppCompatImageView? = null
    /**
     * Tapping this container opens IPSDKSearchGuideFragment instead of typing into the field here.
     */
    private var searchLayout: LinearLayout? = null

    // ── Context ──
    private lateinit var context: Context

    // ── Core ──
    private lateinit var adapter: TourGuideAdapter
    /**
     * Every repository below is built in initRepositories with this fragment as its listener, so
     * none of them may be used before onViewCreated has run.
     */
    private lateinit var guideRepository: GuideRepository
    private lateinit var guideUnlockRepository: GuideUnlockRepository
    private lateinit var guidePublishRepository: GuidePublishRepository
    private lateinit var guideDeleteRepository: GuideDeleteRepository
    private lateinit var insightAnalyticsRepository: InsightAnalyticsForGuideSearchRepository
    /**
     * Source of the login flags, player mode and the role strings ("user", "owner", "creator")
     * that decide which controls show and what the guide request asks for.
     */
    private lateinit var appSessionManager: AppSessionManager

    /**
     * Row index of the next page to request. It is reset to 0 before each fresh load and grows by
     * pageSize after each non-empty page, e.g. 0, then 10, then 20.
     */
    private var offset: Int = 0
    /**
     * Rows requested per page, and also the step by which offset advances.
     */
    private var pageSize: Int = 10
    /**
     * Null or empty means no category. In that case buildGuideRequest sends an empty category_id
     * and the current screen as tour_url.
     */
    private var categoryId: String? = null

    private var isActionPending: Boolean = false

    // ── State ──
    private var categoryTitle: String? = null
    /**
     * Read from the "is_serch_view" argument. When true, the add button stays hidden and the
     * application id is sent with unfiltered requests.
     */
    private var isSearchView: Boolean = false
    /**
     * "1" when the category is published. It picks the publish menu icon and action, is toggled by
     * onCategoryPublished and is passed on to the step list and search screens.
     */
    private var publishedState: String? = "1"
    private lateinit var categoryPublishRepository: CategoryPublishRepository

    /**
     * Trimmed text of the last search. An empty value requests the unfiltered list.
     */
    private var searchQuery: String = ""
    /**
     * Set by loadGuides and cleared by onToursLoaded (non-empty page) or onError. onToursLoaded
     * appends tours only while it is true.
     */
    private var isRefreshing: Boolean = false
    private var pendingCount: Int = 0
    private var lastLoadTime: Long = 0L
    private var timestamp: Long = 0L
    /**
     * Most recent non-empty page given to the adapter. It stays null until one arrives.
     */
    private var tourList: List<TourPostTour>? = null

    /**
     * Kept across view recreation so that onCreateView returns the same inflated hierarchy, which
     * keeps the loaded rows.
     */
    private var rootView: View? = null
    /**
     * Makes onViewCreated run its setup and receiver registration once per fragment instance, even
     * when the cached root view is handed back again.
     */
    private var isViewInitialized: Boolean = false
    /**
     * Whether the add menu options are showing. It takes the value returned by
     * SdkUiHelper.rotateView.
     */
    private var isFabExpanded: Boolean = false
    /**
     * False until the first onToursLoaded. Until then, updateListVisibility shows the list area
     * regardless of tourList.
     */
    private var isListLoaded: Boolean = false


    /**
     * Applies changes announced by other screens through LocalBroadcastManager. registerReceiver
     * subscribes it to the five actions matched here, so the toast branch is reached only by
     * another action delivered to it. Each branch requires its parcelable extra, because the !!
     * throws when it is missing.
     */
    private val tourUpdateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                "update_tour_list" -> {
                    val tour = intent.getParcelableExtra<TourPostTour>("update_tour_data")!!
                    adapter.updateTour(tour)
                }
                "add_tour_list" -> {
                    // A newly created tour restarts paging from offset 0, so the reloaded list
                    // includes it. The category list is then told a tour was added.
                    val newTour = intent.getParcelableExtra<TourPostTour>("tour_list_response")!!
                    resetAndReload()
                    broadcastAdd(newTour)
                }
                "update_tour_unlock" -> {
                    val tour = intent.getParcelableExtra<TourPostTour>("tour")!!
                    // The unlock happened on another screen, so the flag is set to "0" here rather
                    // than flipped as onTourUnlocked does.
                    tour.is_locked = "0"
                    adapter.setTourLocked(tour)
                }
                "update_tour_publish" -> {
                    val tour = intent.getParcelableExtra<TourPostTour>("tour")!!
                    adapter.updateTour(tour)
                }
                "step_count" -> {
                    val tour = intent.getParcelableExtra<TourPostTour>("tour")!!
                    adapter.updateTour(tour)
                }
                else -> {
                    Toast.makeText(context, "Action Not Found", Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    // ────────────────────────────────────────────────────────────
    // FRAGMENT LIFECYCLE
    // ────────────────────────────────────────────────────────────

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this call, onCreateOptionsMenu and onPrepareOptionsMenu are not invoked for this
        // fragment.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Arguments are read on every onCreateView, and the keys must match those written by
        // newInstance and saveState, including the "is_serch_view" spelling.
        categoryId = arguments?.getString("category_id")
        categoryTitle = arguments?.getString("category_title")
        isSearchView = arguments?.getBoolean("is_serch_view") ?: false
        // Bundle.getString with a default yields "1" when the key is absent or holds null. Only a
        // missing arguments bundle leaves publishedState null.
        publishedState = arguments?.getString("is_published", "1")

        // Inflates only once and reuses the same root view afterwards.
        if (rootView == null) {
            rootView = inflater.inflate(
                R.layout.icsdk_creator_guidelist, container, false
            )
        }
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (isViewInitialized) return
        isViewInitialized = true

        initSearchViews(view)
        setupSearchListeners()

        // initRepositories assigns context and appSessionManager, which every later step reads.
        // setupRecyclerView must create the adapter before loadGuides, because the load response
        // writes to the adapter.
        initRepositories()
        setupRecyclerView()
        setupSwipeRefresh()
        loadGuides(searchQuery)
        // Swipe stays disabled until a non-empty page arrives in onToursLoaded or an error arrives
        // in onError.
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_to_refresh)?.isEnabled = false
        setupWorkflowButton()
        updateAddButtonByRole()
        updateLoginButtonVisibility()

        registerReceiver()
        // Re-runs onPrepareOptionsMenu now that appSessionManager and the adapter exist.
        activity?.invalidateOptionsMenu()
    }

    /**
     * Reaches into the SearchView's internal children through the androidx.appcompat ids to get
     * its text field and close button.
     */
    private fun initSearchViews(view: View) {
        searchLayout = view.findViewById(R.id.ll_search_guide)
        searchView = view.findViewById(R.id.et_guideListPage_searchView)

        searchView?.let { sv ->
            searchEditText = sv.findViewById(androidx.appcompat.R.id.search_src_text)
            clearButton = sv.findViewById(androidx.appcompat.R.id.search_close_btn)

            // With no key listener or movement method the field cannot be typed into. Searching is
            // done on the screen opened from searchLayout.
            searchEditText?.keyListener = null
            searchEditText?.movementMethod = null

            // Makes the search plate background transparent.
            sv.findViewById<View>(androidx.appcompat.R.id.search_plate)
                    .setBackgroundColor(Color.TRANSPARENT)
        }
    }

    private fun hideClearButton() {
        clearButton?.visibility = View.GONE
    }

    private fun showClearButton() {
        clearButton?.visibility = View.VISIBLE
    }

    private fun setupSearchListeners() {
        if (searchView != null) {
            // setText("") below fires afterTextChanged with empty text, and that handler runs
            // performSearch to reload the unfiltered list. setupSwipeRefresh then re-installs the
            // pull-to-refresh handler.
            clearButton?.setOnClickListener {
                showProgress()
                hideKeyboard(context, it)
                searchQuery = ""
                searchEditText?.setText("")
                hideClearButton()
                setupSwipeRefresh()
            }
            searchEditText?.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                }

                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                }

                override fun afterTextChanged(s: Editable) {
                    // Short queries only reset the list once the field is cleared
                    if (s.toString().trim { it <= ' ' }.length <= 2) {
                        // The trim drops every character up to and including space. So "  ab "
                        // counts as 2 and returns without a load, while "" falls into this branch
                        // and reloads the full list.
                        if (s.toString().trim { it <= ' ' }.isEmpty()) {
                            performSearch()
                            hideClearButton()
                            // The "user" role never gets the add button. Other roles fall back to
                            // the search-mode rule in updateAddButtonVisibility.
                            if (appSessionManager.user.role == "user") {
                                hideAddButton()
                            } else {
                                updateAddButtonVisibility()
                            }
                            updateLoginButtonVisibility()
                        }
                        return
                    }
                    // Three or more characters, e.g. "abc", run a search, show the clear button
                    // and hide the add button.
                    performSearch()
                    showClearButton()
                    hideAddButton()
                    updateLoginButtonVisibility()
                }
            })
        }
    }

    /**
     * Resets offset and empties the adapter so that the results replace the rows instead of being
     * appended. The clear button it shows is hidden again by the empty-text caller.
     */
    private fun performSearch() {
        searchQuery = searchEditText?.text.toString().trim()
        offset = 0
        adapter.clearTours()
        loadGuides(searchQuery)
        showClearButton()
    }

    /**
     * Hook from BaseFragment. It re-applies the action bar, swipe handler, list visibility and
     * add-step state without requesting data.
     */
    override fun onLoadData() {
        super.onLoadData()
        refreshGuideList()
    }

    /**
     * Writes the same keys that newInstance and onCreateView use, so the Bundle can serve as
     * arguments for a new instance. Paging and search text are not included.
     */
    fun saveState(): Bundle = Bundle().apply {
        putString("category_id", categoryId)
        putString("category_title", categoryTitle)
        putBoolean("is_serch_view", isSearchView)
        putString("is_published", publishedState)
    }

    /**
     * Any view other than the main button first collapses the menu. A tap on the add_guide_layout
     * overlay matches no branch, so it only collapses the menu. Targets are found by fresh
     * findViewById lookups on each click.
     */
    override fun onClick(v: View) {
        if (v.id != R.id.fab_add_guide_btn) collapseFab()
        when (v) {
            requireView().findViewById<FloatingActionButton>(R.id.fab_add_guide_btn) -> toggleFab(v)

            requireView().findViewById<LinearLayout>(R.id.fab_tooltip_guide_view) -> openSmartTip(categoryId, categoryTitle)

            requireView().findViewById<LinearLayout>(R.id.fab_tutorial_guide_view) -> openOnboardingTour()
        }
    }

    private fun toggleFab(view: View) {
        // rotateView's return value becomes the new expanded flag. The expand or collapse call
        // then re-applies the rotation with an explicit state.
        isFabExpanded = SdkUiHelper.rotateView(view, !isFabExpanded)
        if (isFabExpanded) expandFab() else collapseFab()
    }

    /**
     * Shows the option rows and makes the tinted overlay clickable, so a tap outside the options
     * reaches onClick and collapses the menu.
     */
    private fun expandFab() {
        requireView().findViewById<FloatingActionButton>(R.id.fab_add_guide_btn)?.let {
            isFabExpanded = SdkUiHelper.rotateView(it, true)
        }
        SdkUiHelper.animateIn(requireView().findViewById<LinearLayout>(R.id.llGuideOptions))
        requireView().findViewById<LinearLayout>(R.id.add_guide_layout).isClickable = true
        requireView().findViewById<LinearLayout>(R.id.add_guide_layout)
            .setBackgroundColor(ContextCompat.getColor(context, R.color.ipsdk_color_overlay))
    }

    /**
     * Reverses expandFab: hides the options, makes the overlay non-clickable and clears its tint.
     */
    private fun collapseFab() {
        requireView().findViewById<FloatingActionButton>(R.id.fab_add_guide_btn)?.let {
            isFabExpanded = SdkUiHelper.rotateView(it, false)
        }
        SdkUiHelper.animateOut(requireView().findViewById<LinearLayout>(R.id.llGuideOptions))
        requireView().findViewById<LinearLayout>(R.id.add_guide_layout).isClickable = false
        requireView().findViewById<LinearLayout>(R.id.add_guide_layout)
            .setBackgroundColor(ContextCompat.getColor(context, R.color.ipsdk_color_transparent))
    }

    // ────────────────────────────────────────────────────────────
    // OPTIONS MENU
    // ────────────────────────────────────────────────────────────

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.icsdk_menu_app_switcher, menu)
    }

    /**
     * The publish item shows only outside player mode, and the logout item only in player mode;
     * both require original_role other than "user". A published category ("1") shows the unpublish
     * icon.
     */
    override fun onPrepareOptionsMenu(menu: Menu) {
        menu.findItem(R.id.ipsdk_action_apps)?.isVisible = false

        val publishItem = menu.findItem(R.id.ipsdk_action_publish)
        publishItem?.isVisible =
            !appSessionManager.isPlayerMode &&
                    "user" != appSessionManager.user.original_role

        val logoutItem = menu.findItem(R.id.ipsdk_action_logout)
        logoutItem?.isVisible =
            appSessionManager.isPlayerMode &&
                    "user" != appSessionManager.user.original_role

        // Icon swap based on published state
        if (publishedState == "1") {
            publishItem.icon = ContextCompat
                .getDrawable(context, R.drawable.ipsdk_ic_unpublish_icon)
        } else {
            publishItem.icon = ContextCompat
                .getDrawable(context, R.drawable.ipsdk_ic_publish_icon)
        }

        // Alpha based on list
        if (::adapter.isInitialized) {
            if (adapter.itemCount > 0) {
                publishItem.isEnabled = true
                publishItem.icon.alpha = 255
            } else {
                publishItem.isEnabled = false
                publishItem.icon.alpha = 100
            }
        }

        super.onPrepareOptionsMenu(menu)
    }

    /**
     * Logout opens the profile screen. Publish asks for confirmation before unpublishing a
     * published category, and publishes an unpublished one straight away.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.ipsdk_action_logout -> {
                val profileFragment = ProfileFragment.newInstance()
                addFragment(R.id.container, profileFragment, ProfileFragment::class.java.simpleName)
            }

            R.id.ipsdk_action_publish -> {
                if (publishedState == "1") {
                    showUnpublishDialog()
                } else {
                    publishCategoryIfOnline()
                }
            }
        }
        return false
    }

    // ────────────────────────────────────────────────────────────
    // ACTIVITY RESULT
    // ────────────────────────────────────────────────────────────

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 1 && resultCode == 1 && data != null) {
            val type = data.getIntExtra("type", -1)
            val tour = data.getParcelableExtra<TourPostTour>("tour")!!
            when (type) {
                3 -> {
                    isActionPending = true
                    openTourEditor(tour, true)
                }
                1 -> {
                    isActionPending = false
                    deleteTour(tour)
                }
                4 -> {
                    isActionPending = false
                    confirmUnlock(tour, false)
                }
                2 -> {
                    isActionPending = false

                    if (tour.is_published == "0") {
                        if (tour.is_locked == "1") unlockTour(tour, true)
                        else publishTour(tour)
                    } else {
                        confirmUnpublish(tour)
                    }
                }
            }
        }
    }

    // ────────────────────────────────────────────────────────────
    // DESTROY
    // ────────────────────────────────────────────────────────────

    override fun onDestroy() {
        super.onDestroy()
        // The receiver stays registered until the fragment itself is destroyed, not just its view,
        // so the cached list keeps taking updates in between.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(tourUpdateReceiver)
    }

    // ────────────────────────────────────────────────────────────
    // TOURS LOAD LISTENER
    // ────────────────────────────────────────────────────────────

    override fun onToursLoaded(tours: List<TourPostTour>) {
        hideProgress()
        if (tours.isNotEmpty()) {
            if (isRefreshing) {
                lastLoadTime = System.currentTimeMillis()
                isRefreshing = false
                tourList = tours
                adapter.appendTours(tours)
            }
            adapter.loading = false
            offset += pageSize
            updateListVisibility()
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_to_refresh)?.isEnabled = true
        } else if (offset < 1) {
            showEmptyState(tours)
            adapter.loading = true
        } else {
            adapter.loading = true
        }
        isListLoaded = true
        activity?.invalidateOptionsMenu()
    }

    override fun onLoadMore() {
        // Loads further pages only after the first page has advanced offset past 1, e.g. to 10.
        if (offset > 1) loadGuides(searchQuery)
    }

    override fun onListEmpty() {
        // An empty list makes updateEmptyText pick the "no guide" title.
        showEmptyState(ArrayList())
    }

    override fun onListRefreshRequested() {
        // Pops the top back-stack entry immediately, and only while this fragment is attached.
        if (isAdded) requireActivity().supportFragmentManager.popBackStackImmediate()
    }

    /**
     * Re-enables swipe so the user can retry the load with pull-to-refresh.
     */
    override fun onError(error: String?) {
        isRefreshing = false
        hideProgress()
        view?.findViewById<SwipeRefreshLayout>(R.id.swipe_to_refresh)?.isEnabled = true
        showError(error)
    }

    override fun onSessionExpired() {
        // Runs ToursLoadListener's default handling first, then sends the session-expire event
        // through the activity.
        super<ToursLoadListener>.onSessionExpired()
        AppUtils.sendSessionExpireEvent(requireActivity())
    }

    /**
     * Target request code 1 routes the sheet's result into onActivityResult.
     */
    override fun onMoreClicked(position: Int, tour: TourPostTour) {
        val fragment = TourActionSheet.newInstance(
            context,
            position,
            tour,
            appSessionManager.user
        )
        fragment.setTargetFragment(this, 1)
        fragment.show(
            requireActivity().supportFragmentManager,
            TourActionSheet::class.java.simpleName
        )
    }

    /**
     * Opens the tour's step list and passes the category's publishedState along with the tour id
     * and title.
     */
    override fun onTourDetailClicked(applicationId: String?, tour: TourPostTour, tourCount: Int) {
        val stepListView = ICSDKStepListFragment.newInstance(
            tour.tour_id.toString(),
            tour.tour_title.toString(),
            publishedState
        )
        addFragment(R.id.container, stepListView, ICSDKStepListFragment::class.java.simpleName)
    }

    // ────────────────────────────────────────────────────────────
    // UNLOCK / PUBLISH / DELETE RESPONSE
    // ────────────────────────────────────────────────────────────

    override fun onTourUnlocked(
        unlockResponse: TourUnlockApiResponse,
        tour: TourPostTour,
        shouldPublish: Boolean
    ) {
        hideProgress()
        val lockState = if (tour.is_locked == "1") "0" else "1"
        tour.is_locked = lockState
        adapter.setTourLocked(tour)
        if (shouldPublish) publishTour(tour)
    }

    /**
     * Flips is_published locally. A result of "1" shows the published dialog with the tour type
     * and the category state; "0" shows the unpublished toast. The new value is then broadcast
     * with the category id and applied to the row.
     */
    override fun onTourPublished(
        publishResponse: TourPublishApiResponse,
        tour: TourPostTour
    ) {
        hideProgress()
        val isPublished = if (tour.is_published == "1") "0" else "1"

        tour.is_published = isPublished

        if (isPublished == "1") {
            publishedState?.let { showAlert(tour.tour_type, it) }
        } else {
            showPublishToast(isPublished)
        }

        broadcastPublishedCount(tour)
        adapter.setTourPublished(tour)
    }

    /**
     * Removes the row and refreshes the menu, so the publish item dims once the last tour is gone.
     * The category list is told of the removal.
     */
    override fun onTourDeleted(deleteResponse: TourDeleteApiResponse, tour: TourPostTour) {
        hideProgress()
        Toast.makeText(
            context,
            context.resources.getString(R.string.ipsdk_guide_deleted),
            Toast.LENGTH_SHORT
        ).show()

        adapter.removeTour(tour)
        activity?.invalidateOptionsMenu()
        broadcastRemove(tour)
    }

    override fun onPushResponse(response: PushClientApiResponse) {
    }

    // ────────────────────────────────────────────────────────────
    // CATEGORY PUBLISH LISTENER
    // ────────────────────────────────────────────────────────────

    override fun onCategoryPublished(
        resp: PublishCategoryApiResponse,
        position: Int,
        category: CategoryData
    ) {
        publishedState = if (publishedState == "1") "0" else "1"
        hideProgress()
        activity?.invalidateOptionsMenu()
        showToast(resp.message[0])
        broadcastAddCategory()
    }

    // ────────────────────────────────────────────────────────────
    // SETUP
    // ────────────────────────────────────────────────────────────

    private fun initRepositories() {
        context = requireActivity()

        guideRepository = GuideRepository(context)
        guideRepository.setResponseInterface(this)

        guideUnlockRepository = GuideUnlockRepository(context)
        guideUnlockRepository.setResponseInterface(this)

        guidePublishRepository = GuidePublishRepository(context)
        guidePublishRepository.setResponseInterface(this)

        guideDeleteRepository = GuideDeleteRepository(context)
        guideDeleteRepository.setResponseInterface(this)

        categoryPublishRepository = CategoryPublishRepository(context)
        categoryPublishRepository.setResponseListener(this)

        insightAnalyticsRepository = InsightAnalyticsForGuideSearchRepository(context)
        insightAnalyticsRepository.setResponseInterface(this)

        appSessionManager = AppSessionManager(context)

        // Applies the action bar, swipe handler and list visibility once appSessionManager exists.
        refreshGuideList()
        tourList?.let { updateEmptyText(it) }

        requireView().findViewById<AppCompatButton>(R.id.btCreatorLogin).setOnClickListener {
            hideKeyboard(context, it)
            openLogin()
        }

        searchLayout?.setOnClickListener { openSearchFragment() }

        requireView().findViewById<FloatingActionButton>(R.id.fab_add_guide_btn)
            ?.setOnClickListener(this)

        requireView().findViewById<LinearLayout>(R.id.add_guide_layout)
            ?.setOnClickListener(this)

        requireView().findViewById<LinearLayout>(R.id.fab_tutorial_guide_view)
            ?.setOnClickListener(this)

        requireView().findViewById<LinearLayout>(R.id.fab_tooltip_guide_view)
            ?.setOnClickListener(this)

        // The overlay starts non-clickable; only expandFab makes it clickable.
        requireView().findViewById<LinearLayout>(R.id.add_guide_layout).isClickable = false
    }

    /**
     * Hidden when logged in by either method, and also hidden while the search field holds text.
     */
    private fun updateLoginButtonVisibility() {
        if (appSessionManager.isLogin || appSessionManager.isSsoLogin) {
            requireView().findViewById<AppCompatButton>(R.id.btCreatorLogin).visibility = View.GONE
        } else {
            if (searchEditText?.text.toString().trim().isNotEmpty()){
                requireView().findViewById<AppCompatButton>(R.id.btCreatorLogin).visibility = View.GONE
            }else{
                requireView().findViewById<AppCompatButton>(R.id.btCreatorLogin).visibility = View.VISIBLE
            }
        }
    }

    /**
     * Roles other than "user", "owner" and "creator" leave the button as it is.
     */
    private fun updateAddButtonByRole() {
        when {
            appSessionManager.user.role == "user" -> hideAddButton()
            appSessionManager.user.role == "owner" ||
                    appSessionManager.user.role == "creator" -> updateAddButtonVisibility()
        }
    }

    /**
     * In search-view mode the add button is hidden even for owners and creators.
     */
    private fun updateAddButtonVisibility() {
        if (isSearchView)
            requireView().findViewById<FloatingActionButton>(R.id.fab_add_guide_btn)?.visibility =
                View.GONE
        else
            requireView().findViewById<FloatingActionButton>(R.id.fab_add_guide_btn)?.visibility =
                View.VISIBLE
    }

    private fun hideAddButton() {
        requireView().findViewById<FloatingActionButton>(R.id.fab_add_guide_btn)?.visibility =
            View.GONE
    }

    /**
     * The adapter starts with an empty list and receives this fragment as its listener.
     * onToursLoaded fills it page by page.
     */
    private fun setupRecyclerView() {
        val recyclerView = requireView().findViewById<RecyclerView>(R.id.rv_guide_list)
        recyclerView.layoutManager = LinearLayoutManager(context)
        adapter = TourGuideAdapter()
        adapter.setup(
            appSessionManager,
            recyclerView,
            context,
            ArrayList()
        )
        adapter.listener = this
        recyclerView.adapter = adapter
    }

    /**
     * Pull-to-refresh restarts paging at offset 0, stops the spinner at once and disables swipe
     * until the next non-empty page or error re-enables it. Calling this again replaces the
     * handler.
     */
    private fun setupSwipeRefresh() {
        val swipeRefresh = requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_to_refresh)
        swipeRefresh?.setOnRefreshListener {
            resetAndReload()
            swipeRefresh?.isRefreshing = false
            swipeRefresh?.isEnabled = false
        }
    }

    /**
     * Disables add-step while the create screen is open, then collapses the menu after opening it.
     */
    private fun setupWorkflowButton() {
        requireView().findViewById<LinearLayout>(R.id.fab_workflow_guide_view)
            .setOnClickListener {
                disableAddStep()
                val workflowGuideFragment = CreateGuideFragment.newInstance(
                    categoryId.toString(),
                    categoryTitle.toString()
                )
                addFragment(
                    R.id.container,
                    workflowGuideFragment,
                    CreateGuideFragment::class.java.simpleName
                )
                collapseFab()
            }
    }

    private fun hideKeyboard(context: Context, view: View) {
        SdkUiHelper.hideKeyboard(context, view)
    }

    /**
     * A null category is sent as "" together with true and the current publishedState.
     */
    private fun openSearchFragment() {
        val id = categoryId?: ""
        val searchFragment = IPSDKSearchGuideFragment.newInstance(id, "", true, publishedState)
        addFragment(
            R.id.container,
            searchFragment,
            IPSDKSearchGuideFragment::class.java.simpleName
        )
    }

    /**
     * The host must be IPSDKHomeDialogActivity whenever one is attached; the nullable cast
     * tolerates only a missing activity. Up navigation shows for logged-in non-player sessions and
     * for SSO sessions whose role is not "user".
     */
    private fun setupActionBar() {
        val home = activity as IPSDKHomeDialogActivity?
        val actionBar: ActionBar? = home?.supportActionBar
        actionBar?.apply {
            show()
            title = ""
            setDisplayHomeAsUpEnabled(
                (appSessionManager.isLogin && !appSessionManager.isPlayerMode)
                    || (appSessionManager.isSsoLogin && appSessionManager.user.role != "user")
            )
            setDisplayShowTitleEnabled(true)
        }
        (activity as IPSDKHomeDialogActivity?)?.showTitle(categoryTitle)
        actionBar?.apply {
            setBackgroundDrawable(ContextCompat.getDrawable(context, R.color.white))
            setHomeAsUpIndicator(ContextCompat.getDrawable(context, R.drawable.ipsdk_ic_back_arrow))
        }
    }

    /**
     * Action bar and swipe setup run only when a category title was given. List visibility and
     * add-step are refreshed in every case.
     */
    private fun refreshGuideList() {
        if (categoryTitle != null) {
            setupActionBar()
            setupSwipeRefresh()
        }
        updateListVisibility()
        enableAddStep()
    }

    // ────────────────────────────────────────────────────────────
    // GUIDE LOADING
    // ────────────────────────────────────────────────────────────

    private fun resetAndReload() {
        offset = 0
        adapter.clearTours()
        loadGuides(searchQuery)
    }

    /**
     * Only the positive button goes on to the publish call, which then requests "0" because the
     * category is published.
     */
    private fun showUnpublishDialog() {
        SdkUiHelper.showAlertDialog(
            context,
            getString(R.string.ipsdk_alert),
            context.resources.getString(R.string.un_publish_category_message),
            getString(R.string.unpublish),
            getString(R.string.ipsdk_cancel)
        ) { _, which ->
            if (which == DialogInterface.BUTTON_POSITIVE) {
                publishCategoryIfOnline()
            }
        }
    }

    /**
     * Starts the request before showing progress. When offline, it shows a message dialog and
     * makes no request.
     */
    private fun publishCategoryIfOnline() {
        if (AppUtils.isInternetConnected(context)) {
            callPublishCategory()
            showProgress()
        } else {
            hideProgress()
            showMessage(resources.getString(R.string.no_internet_message))
        }
    }

    /**
     * Sends the opposite of publishedState. Position 0 and a blank CategoryData fill the remaining
     * parameters; onCategoryPublished does not read them.
     */
    private fun callPublishCategory() {
        categoryPublishRepository.publishCategory(
            0,
            CategoryData(),
            PublishCategoryBody().apply {
                category_id = categoryId
                publish = if (publishedState == "1") "0" else "1"
            })
    }

    private fun showMessage(message: String) {
        SdkUiHelper.showMessageDialog(context, message)
    }

    private fun showProgress() {
        requireView().findViewById<View>(R.id.progress_bar)?.visibility = View.VISIBLE
    }

    private fun hideProgress() {
        requireView().findViewById<View>(R.id.progress_bar)?.visibility = View.GONE
    }

    /**
     * Setting isRefreshing here is what lets onToursLoaded append the returned page.
     */
    private fun loadGuides(searchText: String) {
        showProgress()
        isRefreshing = true

        guideRepository.loadTours(buildGuideRequest(searchText))
    }

    /**
     * Branches on the searchQuery field, which equals searchText for every caller here. Example:
     * categoryId "7" with query "abc" sends category "7", the application id and a null tour_url.
     * A null categoryId for role "user" sends category "", published_guides "1" and the current
     * screen as tour_url.
     */
    private fun buildGuideRequest(searchText: String): GuideRequestData {
        val currentCategoryId = categoryId ?: ""
        val currentApplicationId = appSessionManager.applicationId ?: ""
        val organizationId = appSessionManager.user.organizationId

        return GuideRequestData(
            organizationId,
            if (isSearchView) currentApplicationId else "",
            pageSize,
            offset,
            "mobile",
            searchText,
            currentCategoryId,
            if (appSessionManager.user.role == "user") "1" else "",
            null,
            context.packageName,
            appSessionManager.selectedLanguage
        ).also { request ->
            if (searchQuery == "") {
                request.category_id = currentCategoryId
                request.application_id = if (isSearchView) currentApplicationId else ""
            } else {
                request.category_id = currentCategoryId
                request.application_id = currentApplicationId
                request.tour_url = null
            }
            if (categoryId == null || categoryId!!.isEmpty()) {
                request.category_id = ""
                request.application_id = if (isSearchView) currentApplicationId else ""
                request.published_guides = if (appSessionManager.user.role == "user") "1" else ""
                request.tour_url = appSessionManager.currentScreen
            }
        }
    }

    // ────────────────────────────────────────────────────────────
    // EMPTY STATE
    // ────────────────────────────────────────────────────────────

    private fun showEmptyState(tours: List<TourPostTour>) {
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_to_refresh)?.visibility = View.GONE
        requireView().findViewById<RecyclerView>(R.id.rv_guide_list)?.visibility = View.GONE
        requireView().findViewById<ConstraintLayout>(R.id.cl_emptyContainer_rootView)?.visibility =
            View.VISIBLE
        requireView().findViewById<AppCompatImageView>(R.id.iv_emptyContainer_icon)
            ?.setImageResource(R.drawable.ipsdk_ic_empty_guide)
        updateEmptyText(tours)
    }

    /**
     * Shows the list area before the first load finishes, and afterwards only once a non-empty
     * page has been stored in tourList.
     */
    private fun updateListVisibility() {
        if (!isListLoaded || tourList != null) {
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_to_refresh)?.visibility =
                View.VISIBLE
            requireView().findViewById<RecyclerView>(R.id.rv_guide_list)?.visibility = View.VISIBLE
            requireView().findViewById<ConstraintLayout>(R.id.cl_emptyContainer_rootView)?.visibility =
                View.GONE
        } else {
            tourList?.let { showEmptyState(it) }
        }
    }

    /**
     * For role "user", an empty list sets the "no guide available" title with a blank description,
     * and a non-empty list puts that text in the description. Other roles get the alert title for
     * an empty list.
     */
    private fun updateEmptyText(tours: List<TourPostTour>) {
        requireView().findViewById<ConstraintLayout>(R.id.cl_emptyContainer_rootView)?.visibility =
            View.VISIBLE
        if (appSessionManager.user.role == "user") {
            if (tours.isEmpty()) {
                requireView().findViewById<AppCompatTextView>(R.id.tv_emptyContainer_title)?.text =
                    context.resources.getString(R.string.no_guide_available)
                requireView().findViewById<AppCompatTextView>(R.id.tv_emptyContainer_description)?.text =
                    " "
            } else {
                requireView().findViewById<AppCompatTextView>(R.id.tv_emptyContainer_description)
                    ?.text =
                    context.resources.getString(R.string.no_guide_available)
            }
        } else {
            if (tours.isEmpty()) {
                requireView().findViewById<AppCompatTextView>(R.id.tv_emptyContainer_title)?.text =
                    context.resources.getString(R.string.ipsdk_no_guide_alert_title)
                requireView().findViewById<AppCompatTextView>(R.id.tv_emptyContainer_description)?.text =
                    " "
            } else {
                if (searchEditText?.text.toString().trim() != null && tours.isEmpty()) {
                    requireView().findViewById<AppCompatTextView>(R.id.tv_emptyContainer_description)
                        ?.text =
                        context.resources.getString(R.string.ipsdk_search_guide_not_found)
                }
            }
        }
    }

    /**
     * Re-enabled in refreshGuideList after a create screen disabled it.
     */
    private fun enableAddStep() {
        requireView().findViewById<LinearLayout>(R.id.add_step_layout)?.isEnabled = true
    }

    private fun disableAddStep() {
        requireView().findViewById<LinearLayout>(R.id.add_step_layout)?.isEnabled = false
    }

    // ────────────────────────────────────────────────────────────
    // NAVIGATION
    // ────────────────────────────────────────────────────────────

    private fun openLogin() {
        addFragment(R.id.container, LoginFragment(), LoginFragment::class.java.simpleName)
    }

    /**
     * No collapse is needed here, because onClick already collapsed the menu for this row. The
     * third argument marks the create screen's mode.
     */
    private fun openOnboardingTour() {
        disableAddStep()
        val createFragment = CreateGuideFragment.newInstance(
            categoryId.toString(),
            categoryTitle.toString(),
            "onboarding_tour"
        )
        addFragment(R.id.container, createFragment, CreateGuideFragment::class.java.simpleName)
    }

    /**
     * Does nothing when there is no category. With a category present, the title must be non-null,
     * because the !! throws otherwise.
     */
    private fun openSmartTip(categoryId: String?, categoryTitle: String?) {
        categoryId?.let {
            val smartTip = CreateTooltipGuideFragment.newInstance(it, categoryTitle!!)
            addFragment(
                R.id.container,
                smartTip,
                CreateTooltipGuideFragment::class.java.simpleName
            )
        }
    }

    /**
     * Tour types containing "smartTip" open the tooltip editor; all other types open the general
     * guide editor.
     */
    private fun openTourEditor(tour: TourPostTour, isEdit: Boolean) {
        if (tour.tour_type.contains("smartTip")) {
            addFragment(

                R.id.container,
                CreateTooltipGuideFragment.newInstanceForEdit(tour, isEdit),
                CreateTooltipGuideFragment::class.java.simpleName
            )
        } else {
            addFragment(
                R.id.container,
                CreateGuideFragment.newInstanceForEdit(tour, isEdit),
                CreateGuideFragment::class.java.simpleName
            )
        }
    }

    /**
     * Progress stays visible until onTourDeleted or another callback hides it.
     */
    private fun deleteTour(tour: TourPostTour) {
        showProgress()
        guideDeleteRepository.deleteTour(tour, buildDeleteBody(tour))
    }

    private fun publishTour(tour: TourPostTour) {
        showProgress()
        guidePublishRepository.publishTour(tour, buildPublishBody(tour))
    }

    // ────────────────────────────────────────────────────────────
    // ACTION API CALLS
    // ────────────────────────────────────────────────────────────

    private fun confirmUnlock(tour: TourPostTour, shouldPublish: Boolean) {
        SdkUiHelper.showAlertDialog(
            context,
            getString(R.string.ipsdk_alert),
            getString(R.string.msg_confirm_unlock_guide),
            getString(R.string.ipsdk_ok),
            getString(R.string.ipsdk_cancel)
        ) { _, which ->
            if (which == DialogInterface.BUTTON_POSITIVE) {
                unlockTour(tour, shouldPublish)
            }
        }
    }

    private fun unlockTour(tour: TourPostTour, shouldPublish: Boolean) {
        showProgress()
        guideUnlockRepository.unlockTour(tour, buildUnlockBody(tour), shouldPublish)
    }

    /**
     * The delete body takes the id as a string, while the publish and unlock bodies copy tour_id
     * as it is.
     */
    private fun buildDeleteBody(tour: TourPostTour) = TourDeleteBody().apply {
        tour_id = tour.tour_id.toString()
    }

    private fun buildPublishBody(tour: TourPostTour) = TourPublishBody().apply {
        tour_id = tour.tour_id
    }

    private fun buildUnlockBody(tour: TourPostTour) = TourUnlockBody().apply {
        tour_id = tour.tour_id
    }

    // ────────────────────────────────────────────────────────────
    // HELPERS
    // ────────────────────────────────────────────────────────────

    private fun confirmUnpublish(tour: TourPostTour) {
        SdkUiHelper.showAlertDialog(
            context,
            "",
            getString(R.string.un_publish_guide_message),
            getString(R.string.unpublish),
            getString(R.string.ipsdk_cancel)
        ) { _, which ->
            if (which == DialogInterface.BUTTON_POSITIVE) {
                publishTour(tour)

            }
        }
    }

    private fun showPublishToast(state: String) {
        if (state == "1") {
            Toast.makeText(
                context,
                context.resources.getString(R.string.ipsdk_guide_published),
                Toast.LENGTH_SHORT
            ).show()
        } else {
            Toast.makeText(
                context,
                context.resources.getString(R.string.ipsdk_guide_unpublished),
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    /**
     * The publishedState parameter shadows the field and carries the category's state from
     * onTourPublished.
     */
    private fun showAlert(tourType: String, publishedState: String) {
        SdkUiHelper.showGuidePublishedDialog(
            context,
            getString(R.string.ipsdk_ok),
            null,
            tourType,
            publishedState,
        ) { _, _ -> }
    }

    // ────────────────────────────────────────────────────────────
    // BROADCASTS
    // ────────────────────────────────────────────────────────────

    private fun broadcastAdd(tour: TourPostTour) {
        AppUtils.sendLocalBroadcast(
            context,
            Intent("refresh_category_list")
                .putExtra("has_tour_tag", "add")
                .putExtra("has_tour", "has_tour")
                .putExtra("tour_list_response", tour)
        )
    }

    private fun broadcastRemove(tour: TourPostTour) {
        AppUtils.sendLocalBroadcast(
            context,
            Intent("refresh_category_list")
                .putExtra("has_tour_tag", "remove")
                .putExtra("has_tour", "has_tour")
                .putExtra("tour_list_response", tour)
        )
    }

    private fun broadcastPublish(tour: TourPostTour) {
        AppUtils.sendLocalBroadcast(
            context,
            Intent("refresh_category_list")
                .putExtra("has_tour_tag", "publish")
                .putExtra("has_tour", "has_tour")
                .putExtra("tour_list_response", tour)
        )
    }

    private fun broadcastUnpublish(tour: TourPostTour) {
        AppUtils.sendLocalBroadcast(
            context,
            Intent("refresh_category_list")
                .putExtra("has_tour_tag", "unpublish")
                .putExtra("has_tour", "has_tour")
                .putExtra("tour_list_response", tour)
        )
    }

    private fun broadcastPublishNotify(tour: TourPostTour) {
        AppUtils.sendLocalBroadcast(
            context,
            Intent("update_tour_publish_notify")
                .putExtra("tour_is_published", tour.is_published)
        )
    }

    /**
     * Carries the tour's new is_published value and its category id, so listeners can adjust that
     * category's published count.
     */
    private fun broadcastPublishedCount(tour: TourPostTour) {
        AppUtils.sendLocalBroadcast(
            context,
            Intent("tour_published_count")
                .putExtra("tour_is_published", tour.is_published)
                .putExtra("category_id", tour.category_id)
        )
    }

    /**
     * Asks listeners of "add_category_list" to refresh after the category's published state
     * changes.
     */
    private fun broadcastAddCategory() {
        AppUtils.sendLocalBroadcast(
            context,
            Intent("add_category_list")
        )
    }

    /**
     * Registers one filter per action handled in tourUpdateReceiver. onViewCreated's guard keeps
     * these registrations from being repeated on the same instance.
     */
    private fun registerReceiver() {
        LocalBroadcastManager.getInstance(context).registerReceiver(
            tourUpdateReceiver,
            IntentFilter("update_tour_list")
        )
        LocalBroadcastManager.getInstance(context).registerReceiver(
            tourUpdateReceiver,
            IntentFilter("add_tour_list")
        )
        LocalBroadcastManager.getInstance(context).registerReceiver(
            tourUpdateReceiver,
            IntentFilter("update_tour_unlock")
        )
        LocalBroadcastManager.getInstance(context).registerReceiver(
            tourUpdateReceiver,
            IntentFilter("update_tour_publish")
        )
        LocalBroadcastManager.getInstance(context).registerReceiver(
            tourUpdateReceiver,
            IntentFilter("step_count")
        )
    }

    // ────────────────────────────────────────────────────────────
    // COMPANION
    // ────────────────────────────────────────────────────────────

    companion object {
        /**
         * isPublished defaults to "1". The keys written here are the ones onCreateView reads back.
         */
        fun newInstance(
            category_id: String,
            title: String,
            isSearchView: Boolean,
            isPublished: String = "1"
        ): IPSDKGuideFragment {
            return IPSDKGuideFragment().apply {
                arguments = Bundle().apply {
                    putString("category_id", category_id)
                    putString("category_title", title)
                    putString("is_published", isPublished)
                    putBoolean("is_serch_view", isSearchView)
                }
            }
        }
    }

}
