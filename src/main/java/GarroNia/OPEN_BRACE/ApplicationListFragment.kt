/*
 * Shows the organization's applications in a two-column grid and leads into the category list once
 * an application is chosen. A load sends a paged request through ApplicationRepository, which
 * answers through the ApplicationCallback methods onApplicationsLoaded or onApplicationsError. If
 * a returned application's mobileAppId equals this package name, it is selected and opened at
 * once. Otherwise the empty state is shown. A pick made through the adapter's SelectionListener
 * shows the Continue button, and Continue writes the chosen application into AppSessionManager
 * before swapping in CategoryListFragment. initDependencies runs in onCreateView, so the
 * repository and session manager exist before onViewCreated sets up views and starts the first
 * load.
 */
package GarroNia.OPEN_BRACE

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.appcompat.app.ActionBar
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.gson.Gson
import org.zenvenix.creator.R
import org.zenvenix.creator.feature.applications.ApplicationRepository
import org.zenvenix.creator.feature.applications.view.ApplicationListAdapter
import org.zenvenix.creator.feature.categorylist.CategoryListFragment
import org.zenvenix.creator.feature.home.view.IPSDKHomeDialogActivity
import org.zenvenix.creator.restapi.model.ApplicationData
import org.zenvenix.creator.restapi.model.ApplicationRequestData
import org.zenvenix.creator.restapi.model.organizationSetting.ICSDKOrgCustomizationSettings
import org.zenvenix.creator.util.AppSessionManager

class ApplicationListFragment : BaseFragment(),
    ApplicationCallback,
    ApplicationListAdapter.SelectionListener {
    private lateinit var applicationRepository: ApplicationRepository
    private lateinit var appSessionManager: AppSessionManager
    private lateinit var mContext: Context
    private lateinit var adapter: ApplicationListAdapter
    /**
     * Application that Continue will open, set by the adapter callback, the installed-app match or
     * markSelectedApp; null hides Continue.
     */
    private var selectedApp: ApplicationData? = null
    /**
     * Paging position sent with each request; reset to 0 on refresh and then set to the adapter's
     * item count after each non-empty page.
     */
    private var offset = 0
    private var pageSize = 100

    companion object {
        fun newInstance(): ApplicationListFragment {
            return ApplicationListFragment()
        }
    }

    private fun bindContinueButton() {
        (getCachedView(R.id.btn_applicationPage_continue) as AppCompatButton).setOnClickListener { view ->
            onContinueClick(view)
        }
    }

    /**
     * Does nothing when no application is selected. Otherwise it stores the id and title. It
     * parses the app's settings string with Gson into ICSDKOrgCustomizationSettings and saves the
     * whole app, with those settings attached, as JSON.
     */
    private fun openCategoryList() {
        selectedApp?.let { app ->
            appSessionManager.applicationId = app.application_id
            appSessionManager.appName = app.title
            val icsdkAppSettings = Gson().fromJson(
                app.settings, ICSDKOrgCustomizationSettings::class.java
            )
            app.appCustomizationSettings = icsdkAppSettings
            val appJson = Gson().toJson(app)
            appSessionManager.saveApplicationSetting(appJson)
            // Outside player mode the saved user's role is recomputed for this application before
            // the user is saved again; a null application id keeps the old role.
            if (!appSessionManager.isPlayerMode) {
                val user = appSessionManager.user
                app.application_id?.let { applicationId ->
                    user.role = user.getAppRole(applicationId)
                }
                appSessionManager.saveUser(user)
            }
            setContainerFragment(
                CategoryListFragment.newInstance(
                    "0",
                    ""
                ),
                CategoryListFragment::class.java.name
            )
        }
    }

    /**
     * Must run before any method that touches the repository or session manager; the repository
     * reports back to this fragment as its response interface.
     */
    private fun initDependencies() {
        mContext = requireActivity()
        applicationRepository = ApplicationRepository(mContext)
        applicationRepository.setResponseInterface(this)
        appSessionManager = AppSessionManager(mContext)
    }

    /**
     * Finishes the hosting activity first, then starts a fresh home dialog activity from the same
     * context.
     */
    private fun returnToHome() {
        val intent = Intent(activity, IPSDKHomeDialogActivity::class.java)
        activity?.finish()
        startActivity(intent)
    }

    private fun setupActionBar() {
        val activity = activity as IPSDKHomeDialogActivity?
        val actionBar: ActionBar? = activity?.getSupportActionBar()
        actionBar?.show()
        actionBar?.setTitle("")
        // The up arrow appears only when an application id is already stored in the session,
        // meaning there is one to return to.
        if (appSessionManager.applicationId != null)
            actionBar?.setDisplayHomeAsUpEnabled(true)
        else
            actionBar?.setDisplayHomeAsUpEnabled(false)
        actionBar?.setDisplayShowTitleEnabled(true)
        activity?.showTitle(mContext.getString(R.string.organization_apps_label))
        actionBar?.setBackgroundDrawable(ContextCompat.getDrawable(mContext, R.color.white));
        actionBar?.setHomeAsUpIndicator(
            ContextCompat.getDrawable(
                mContext,
                R.drawable.ipsdk_ic_back_arrow
            )
        );
    }

    private fun setupRecyclerView() {
        val tvAppDescription =
            getCachedView(R.id.tv_applicationItemPage_applicationDesc) as AppCompatTextView?
        if (appSessionManager.applicationId != null && tvAppDescription != null)
            tvAppDescription.visibility = View.GONE
        val rvApplicationList = getCachedView(R.id.rv_applicationList) as RecyclerView
        rvApplicationList.layoutManager = GridLayoutManager(mContext, 2)
        adapter = ApplicationListAdapter(mContext)
        // The adapter starts empty; the RecyclerView is looked up again through the view cache for
        // setup and for attaching the adapter.
        val list: List<ApplicationData> = ArrayList()
        adapter.setup(
            mContext,
            appSessionManager,
            getCachedView(R.id.rv_applicationList) as RecyclerView,
            list
        )

        adapter.setSelectionListener(this)
        (getCachedView(R.id.rv_applicationList) as RecyclerView).adapter = adapter
    }

    /**
     * Request fields in order: organization of the saved user, page size (100), current offset,
     * the platform literal and this app's package name.
     */
    private fun buildRequestData(): ApplicationRequestData {
        return ApplicationRequestData(
            appSessionManager.user.organizationId,
            pageSize,
            offset,
            "android",
            mContext.packageName
        )
    }

    private fun showProgress() {
        (getCachedView(R.id.progress_bar) as? ProgressBar)?.visibility = View.VISIBLE
    }

    private fun hideProgress() {
        (getCachedView(R.id.progress_bar) as? ProgressBar)?.visibility = View.GONE
    }

    private fun loadApplications() {
        showProgress()
        applicationRepository.fetchApplications(buildRequestData())
    }

    /**
     * Sorting runs on the copy made by the caller, so when several entries share this package name
     * the first in application_id order wins; returns false when none match.
     */
    private fun selectInstalledApp(list: MutableList<ApplicationData>): Boolean {
        if (list.size > 1) {
            list.sortWith(ApplicationIdComparator())
        }

        for (data in list) {
            if (data.mobileAppId == mContext.packageName) {
                selectedApp = data
                openCategoryList()
                return true
            }
        }

        return false
    }

    /**
     * Builds its own AppSessionManager from context and flags the entry whose id matches the saved
     * id ignoring case, also making it the selection; with no saved id the list comes back
     * unchanged.
     */
    private fun markSelectedApp(data: List<ApplicationData>): List<ApplicationData> {
        val savedAppId = AppSessionManager(context).applicationId
        if (savedAppId != null) {
            for (app in data) {
                if (app.application_id.equals(savedAppId, true)) {
                    app.isSelected = true
                    selectedApp = app
                    setContinueVisible(true)
                } else {
                    app.isSelected = false
                }
            }
        }
        return data
    }

    private fun setupSwipeRefresh() {
        (getCachedView(R.id.swipe_to_refresh) as? SwipeRefreshLayout)?.setOnRefreshListener {
            onRefresh()
        }
    }

    private fun onContinueClick(view: View) {
        openCategoryList()
    }

    private fun onBackToLoginClick(view: View) {
        appSessionManager.logout()
        returnToHome()
    }

    /**
     * Starts over from offset 0 with an empty adapter; swipe is turned off until the next
     * non-empty load turns it back on.
     */
    private fun onRefresh() {
        offset = 0
        adapter.clear()
        loadApplications()
        (getCachedView(R.id.swipe_to_refresh) as? SwipeRefreshLayout)?.isRefreshing = (false)
        (getCachedView(R.id.swipe_to_refresh) as? SwipeRefreshLayout)?.isEnabled = (false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        initDependencies()
        return inflater.inflate(
            R.layout.icsdk_application_list_fragment,
            container, false
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        bindContinueButton()

        setupRecyclerView()
        setupSwipeRefresh()
        (getCachedView(R.id.swipe_to_refresh) as? SwipeRefreshLayout)?.isEnabled = false
        loadApplications()
        (getCachedView(R.id.ipsdk_empty_screen_backtologin) as? AppCompatButton)?.setOnClickListener { view ->
            onBackToLoginClick(view)
        }
    }

    /**
     * Hides the app switcher and logout entries; the non-null assertions throw if the inflated
     * menu lacks either id.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.icsdk_menu_app_switcher, menu)
        var item: MenuItem? = menu.findItem(R.id.ipsdk_action_apps)
        item!!.isVisible = false
        item = menu.findItem(R.id.ipsdk_action_logout)
        item!!.isVisible = false
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onApplicationsLoaded(data: List<ApplicationData>) {
        hideProgress()
        // A non-empty page first tries the installed-app match; only when that fails is the title
        // set and the empty state shown.
        if (data.size > 0) {
            val selected = selectInstalledApp(data.toMutableList())
            if (!selected) {
                val ipsdkHomeDialogActivity = activity as IPSDKHomeDialogActivity?
                ipsdkHomeDialogActivity?.showTitle(mContext.getString(R.string.organization_apps_label))
                showEmptyState()
            }
            // A full page (100 items when pageSize is 100) tells the adapter more may follow; the
            // next offset is then the adapter's current item count.
            if (data.size >= pageSize) adapter.loadMore()
            offset = adapter.itemCount
            (getCachedView(R.id.swipe_to_refresh) as? SwipeRefreshLayout)?.isEnabled = true

        } else if (offset < 1) {
            showEmptyState()
        }
    }

    private fun showEmptyState() {
        (getCachedView(R.id.swipe_to_refresh) as? SwipeRefreshLayout)?.visibility = View.VISIBLE
        (getCachedView(R.id.rv_applicationList) as? RecyclerView)?.visibility = View.GONE
        (getCachedView(R.id.no_application_available) as? AppCompatTextView)?.visibility =
            View.GONE
        (getCachedView(R.id.ipsdk_app_emtyview) as? ConstraintLayout)?.visibility = View.VISIBLE
        // With SSO login there is no separate login screen to go back to, so the back-to-login
        // button is hidden.
        if (appSessionManager.isSsoLogin) {
            (getCachedView(R.id.ipsdk_empty_screen_backtologin) as? AppCompatButton)?.visibility =
                View.GONE
        }
        (getCachedView(R.id.tv_applicationItemPage_applicationDesc) as? AppCompatTextView)?.visibility =
            View.GONE
    }

    override fun onApplicationsError(error: String?) {
        hideProgress()
        showError(error)
    }

    override fun onLoadData() {
        super.onLoadData()
        setupSwipeRefresh()
    }

    override fun onDestroy() {
        super.onDestroy()
        clearViewCache()
    }

    /**
     * Reverses showEmptyState: the list is shown, the empty view is hidden and the description
     * text is cleared.
     */
    private fun showListState() {
        (getCachedView(R.id.swipe_to_refresh) as? SwipeRefreshLayout)?.visibility = View.VISIBLE
        (getCachedView(R.id.rv_applicationList) as? RecyclerView)?.visibility = View.VISIBLE
        (getCachedView(R.id.no_application_available) as? AppCompatTextView)?.visibility =
            View.GONE
        (getCachedView(R.id.ipsdk_app_emtyview) as? ConstraintLayout)?.visibility = View.GONE
        (getCachedView(R.id.tv_applicationItemPage_applicationDesc) as? AppCompatTextView)?.text =
            ""
    }

    /**
     * A null selection from the adapter clears the choice and hides Continue.
     */
    override fun onApplicationSelected(position: Int, data: ApplicationData?) {
        if (data != null) {
            selectedApp = data
            setContinueVisible(true)
        } else {
            selectedApp = null
            setContinueVisible(false)
        }
    }

    fun setContinueVisible(isVisible: Boolean) {
        if (isVisible) {
            (getCachedView(R.id.btn_applicationPage_continue) as? AppCompatButton)?.visibility =
                View.VISIBLE
        } else {
            (getCachedView(R.id.btn_applicationPage_continue) as? AppCompatButton)?.visibility =
                View.GONE
        }
    }

    /**
     * Asks for another page only once offset is above 1, so no extra request is sent before the
     * first page has filled the adapter.
     */
    override fun loadNextPage() {
        if (offset > 1) {
            loadApplications()
        }
    }

    override fun onSessionExpired() {
        super.onSessionExpired()
        // Sends the session-expire event through AppUtils with the hosting activity, after the
        // base class handling.
        requireActivity()?.let { activity ->
            AppUtils.sendSessionExpireEvent(
                activity
            )
        }
    }

    /**
     * Maps view ids to views found in the current view hierarchy; it must be cleared whenever that
     * hierarchy is destroyed, or stale views would be returned.
     */
    private val viewCache = mutableMapOf<Int, View?>()
    override fun clearViewCache() {
        viewCache.clear()
    }

    override fun getCachedView(id: Int): View? {
        // Only non-null lookups are stored, so an id missing from the layout is searched again on
        // every call; before the fragment has a view, the result is null.
        if (viewCache[id] == null)
            view?.findViewById<View>(id)
                ?.also { viewCache[id] = it }
        return viewCache[id]
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }

}
