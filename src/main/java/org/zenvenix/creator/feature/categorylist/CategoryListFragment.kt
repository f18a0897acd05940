/*
 * Shows a two-column grid of the child categories of one parent category id, fetching them a page
 * at a time and patching the grid in place when other screens send local broadcasts. Startup runs
 * as a chain of callbacks: the organization is loaded and saved to the session, then the
 * application is loaded, and once it is selected the screen shows either a maintenance panel or
 * the first page of categories. The repositories report back through the listener interfaces this
 * fragment implements, and those callbacks hide progress and update the adapter. Publish, delete
 * and edit requests come back from a bottom sheet through onActivityResult with request code 1.
 * categoryId and categoryTitle are read from the arguments in onCreateView, before the
 * repositories are created.
 */
package org.zenvenix.creator.feature.categorylist

import GarroNia.OPEN_BRACE.ApplicationCallback
import GarroNia.OPEN_BRACE.ApplicationListFragment
import GarroNia.OPEN_BRACE.AppUtils
import GarroNia.OPEN_BRACE.BaseFragment
import GarroNia.OPEN_BRACE.CategoryBottomSheet
import GarroNia.OPEN_BRACE.CategoryListAdapter
import GarroNia.OPEN_BRACE.CategoryLoadListener
import GarroNia.OPEN_BRACE.CategorySelectionListener
import GarroNia.OPEN_BRACE.CreateCategoryFragment
import GarroNia.OPEN_BRACE.DeleteCategoryListener
import GarroNia.OPEN_BRACE.OrganizationCallback
import GarroNia.OPEN_BRACE.ProfileFragment
import GarroNia.OPEN_BRACE.SdkUiHelper

import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.Toast

import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentManager
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.gson.Gson

import org.zenvenix.creator.R
import org.zenvenix.creator.feature.applications.ApplicationRepository
import org.zenvenix.creator.feature.guide.view.IPSDKGuideFragment
import org.zenvenix.creator.feature.guide.view.IPSDKSearchGuideFragment
import org.zenvenix.creator.feature.home.view.IPSDKHomeDialogActivity
import org.zenvenix.creator.feature.organization.OrganizationRepository
import org.zenvenix.creator.feature.profile.InsightAnalyticsForLogoutRepository
import org.zenvenix.creator.feature.steplist.view.ICSDKStepListFragment
import org.zenvenix.creator.restapi.model.AdminSettings
import org.zenvenix.creator.restapi.model.ApplicationData
import org.zenvenix.creator.restapi.model.CategoryData
import org.zenvenix.creator.restapi.model.CategoryRequestData
import org.zenvenix.creator.restapi.model.DeleteCategoryApiResponse
import org.zenvenix.creator.restapi.model.DeleteCategoryBody
import org.zenvenix.creator.restapi.model.Organization
import org.zenvenix.creator.restapi.model.PublishCategoryApiResponse
import org.zenvenix.creator.restapi.model.PublishCategoryBody
import org.zenvenix.creator.restapi.model.TourPostTour
import org.zenvenix.creator.util.AppSessionManager
import org.zenvenix.creator.util.CreatorApplication

/**
 * The repositories and the adapter call back into this fragment directly, because it implements
 * their listener interfaces.
 */
class CategoryListFragment : BaseFragment(), CategoryLoadListener, CategoryListAdapter.CellClickListener,
    CategorySelectionListener, DeleteCategoryListener {

    /**
     * Filled in by bindSearchContainer; it stays null if the layout has no view with that id.
     */
    private var searchContainer: ConstraintLayout? = null
    /**
     * Set to the host activity in initRepositories, so any method that touches it, including the
     * unregister in onDestroy, depends on onCreateView having run first.
     */
    private  lateinit var mContext : Context
    private  lateinit var categoryListRepository : CategoryListRepository
    private  lateinit var categoryPublishRepository : CategoryPublishRepository
    private  lateinit var categoryDeleteRepository : CategoryDeleteRepository
    private  lateinit var logoutRepository : InsightAnalyticsForLogoutRepository
    private  lateinit var sessionManager: AppSessionManager
    private  lateinit var adapter: CategoryListAdapter
    /**
     * Offset sent with the next page request. It is reset to 0 by reloadList and set to the
     * adapter's item count after each non-empty page.
     */
    private var loadedCount: Int = 0
    /**
     * Page size for each request. A page shorter than this does not call resetLoading, so it is
     * treated as the last page.
     */
    private var pageSize: Int = 20
    /**
     * Parent category whose children are listed. "0" means the top level, which hides the up arrow
     * and shows logout; a null value makes createCategoryRequest fall back to parent 0 for the
     * "user" role.
     */
    private var categoryId : String? = null
    private var categoryTitle : String? = null
    /**
     * Set to false on every delete path and to true just before the edit screen is opened.
     */
    private var isEditing : Boolean = false
    /**
     * The inflated view is cached, so onCreateView hands back the same view when the fragment
     * returns from the back stack instead of inflating again.
     */
    private lateinit var rootView: View
    /**
     * Makes the setup in onViewCreated run once per fragment instance, even though the cached
     * rootView is reattached many times.
     */
    private var viewInitialized = false

    /**
     * Registered for four actions in the first onCreateView and unregistered in onDestroy, so it
     * keeps working while the fragment sits on the back stack without a view.
     */
    private val categoryReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                "add_category_list" -> {
                    // Reloads from offset 0 so that a new category shows up in the grid.
                    reloadList()
                }
                "refresh_category_list" -> {
                    // The string template turns a missing extra into the text "null", so the
                    // comparisons need no null checks; a broadcast without has_tour falls through
                    // to the child-category branch.
                    val has_tour= "${intent.getStringExtra("has_tour")}"
                    if (has_tour == "has_tour")
                    {
                        val has_tour_tag = "${intent.getStringExtra("has_tour_tag")}"
                        // The non-null assertion makes the tour_list_response extra required
                        // whenever has_tour is present.
                        val getCategoryDataExtras =
                            intent.getParcelableExtra<TourPostTour>("tour_list_response")!!
                        // Only the tags add, remove, publish and unpublish reach updateTourStatus,
                        // and all four make the same call; any other tag is dropped without
                        // effect.
                        if (has_tour_tag == "add") {
                            adapter.updateTourStatus(has_tour_tag,has_tour,getCategoryDataExtras)
                        }
                        else if (has_tour_tag == "remove")
                        {
                            adapter.updateTourStatus(has_tour_tag,has_tour,getCategoryDataExtras)
                        }
                       else if (has_tour_tag == "publish")
                        {
                            adapter.updateTourStatus(has_tour_tag,has_tour,getCategoryDataExtras)
                        }
                         else if (has_tour_tag == "unpublish")
                        {
                            adapter.updateTourStatus(has_tour_tag,has_tour,getCategoryDataExtras)
                        }

                    }
                    else {
                        // This branch expects the extras that notifyChildRemoved sends:
                        // has_child_tag, has_child and a CategoryData under
                        // category_list_response.
                        val has_child_tag = "${intent.getStringExtra("has_child_tag")}"
                        val has_child = "${intent.getStringExtra("has_child")}"
                        val getCategoryDataExtras =
                            intent.getParcelableExtra<CategoryData>("category_list_response")!!
                    // The adapter changes only when has_child is exactly "has_child" and the tag
                    // is add or remove.
                    if (has_child == "has_child") {
                        if (has_child_tag == "add") {
                            adapter.addSubCategory(has_child_tag,has_child,getCategoryDataExtras)
                        } else if (has_child_tag == "remove")
                            adapter.removeSubCategory(has_child_tag,has_child,getCategoryDataExtras)
                    }
                }
                }
                "tour_published_count" -> {
                    // This local value shadows the categoryId field and holds the id of the
                    // category whose tour count should change.
                    val categoryId = intent.getStringExtra("category_id")
                    val isPublished = intent.getStringExtra("tour_is_published")
                    adapter.updateTourCount(categoryId, isPublished)
                }
                "update_category_list" -> {
                    val getParentId = intent.getStringExtra("parent_id")
                    // Only the list whose own categoryId equals the broadcast parent_id replaces
                    // the item, so other stacked lists ignore it; a missing parent_id matches only
                    // a list whose categoryId is null.
                    if (getParentId == categoryId) {
                        val getCategoryDataExtras = intent.getParcelableExtra<CategoryData>("update_category_data")!!
                        adapter.replaceCategory(getCategoryDataExtras)
                    }
                }
                else -> {
                    Toast.makeText(context, "Action Not Found", Toast.LENGTH_LONG).show()
                }
            }


        }
    }

    /**
     * Reads a class name and a bundle saved on CreatorApplication and pushes the matching screen
     * over this one. It runs from onCreate, before this fragment has a view. The saved state is
     * cleared only on the branches that actually navigate, so a guide redirect with an empty
     * category_id, or a category redirect whose category_id is "0", leaves the saved state in
     * place.
     */
    private fun openRedirectedScreen() {
        val redirectedClassName = CreatorApplication.savedString
        val redirectedArguments = CreatorApplication.savedBundle
        if (redirectedArguments != null && redirectedClassName != null) {
            if (redirectedClassName == IPSDKGuideFragment::class.java.name) {
                val fragment = IPSDKGuideFragment()
                fragment.arguments = redirectedArguments
                if (redirectedArguments.containsKey("category_id")) {
                    val get_category_id = redirectedArguments.getString("category_id")
                    if (get_category_id != null && get_category_id.isNotEmpty()) {
                        CreatorApplication.clearSavedState()
                        addFragment(R.id.container, fragment, IPSDKGuideFragment::class.java.simpleName)
                    }
                }
            } else if (redirectedClassName == ICSDKStepListFragment::class.java.name) {
                val fragment = ICSDKStepListFragment()
                fragment.arguments = redirectedArguments
                CreatorApplication.clearSavedState()
                addFragment(R.id.container, fragment, ICSDKStepListFragment::class.java.simpleName)
            } else if (redirectedClassName == CategoryListFragment::class.java.name) {
                val fragment = CategoryListFragment()
                fragment.arguments = redirectedArguments
                if (redirectedArguments.containsKey("category_id")) {
                    val get_category_id = redirectedArguments.getString("category_id")
                    if (get_category_id != "0") {
                        // Clearing has to happen before the add, because the new
                        // CategoryListFragment calls openRedirectedScreen in its own onCreate and
                        // would otherwise push itself again.
                        CreatorApplication.clearSavedState()
                        addFragment(R.id.container, fragment, CategoryListFragment::class.java.simpleName)
                    }
                }
            }
        }
    }


    /**
     * Creates each repository with the activity context and registers this fragment as its
     * listener, which has to happen before any fetch. sessionManager is assigned before
     * updateHeader because configureActionBar reads the app name from it.
     */
    private fun initRepositories() {
        mContext = requireActivity()
        categoryListRepository = CategoryListRepository(mContext)
        categoryListRepository.setCategoryListResponseInterface(this)
        categoryPublishRepository = CategoryPublishRepository(mContext)
        categoryPublishRepository.setResponseListener(this)
        categoryDeleteRepository = CategoryDeleteRepository(mContext)
        categoryDeleteRepository.setCategoryDeleteResponseInterface(this)
        sessionManager = AppSessionManager(mContext)
        updateHeader()
    }
    /**
     * Uses safe calls, so it does nothing when there is no view yet. That is the case when
     * updateHeader runs from initRepositories inside onCreateView.
     */
    private fun enableAddButton() {
        view?.findViewById<FloatingActionButton>(R.id.add_category_layout)?.let {
            it.isEnabled = true
        }
    }

    private fun disableAddButton() {
        view?.findViewById<FloatingActionButton>(R.id.add_category_layout)?.let {
            it.isEnabled = false
        }
    }

    /**
     * Does nothing when categoryTitle is null, so a list created without a title leaves the action
     * bar untouched.
     */
    private fun updateHeader() {
        categoryTitle?.let {
            configureActionBar()
            enableAddButton()
        }
    }

    private fun configureActionBar() {
        // A host of any other activity type throws ClassCastException here. A null activity gives
        // null, and every later step is then skipped.
        val activity = activity as IPSDKHomeDialogActivity?
        val actionBar = activity?.supportActionBar
        actionBar?.show()
        actionBar?.title = ""
        actionBar?.setDisplayShowTitleEnabled(true)
        // Example: categoryId "0" shows the session's app name with no up arrow. Any other value,
        // null included, shows categoryTitle with an up arrow.
        if (categoryId == "0")
        {
            actionBar?.setDisplayHomeAsUpEnabled(false)
            activity?.showTitle(sessionManager.getAppName())
        }
        else
        {
            actionBar?.setDisplayHomeAsUpEnabled(true)
            activity?.showTitle(categoryTitle)
        }

        actionBar?.setBackgroundDrawable(ContextCompat.getDrawable(mContext, R.color.white))
        actionBar?.setHomeAsUpIndicator(ContextCompat.getDrawable(mContext, R.drawable.ipsdk_ic_back_arrow))
    }
    /**
     * First step of the startup chain: organization, then loadApplications, then
     * onApplicationSelected, then updateMaintenanceView, then loadCategories. The progress bar
     * stays visible until a failure callback or a loaded page hides it.
     */
    private fun loadOrganization() {
        val repository = OrganizationRepository(mContext).apply {
            setOrganizationInterface(object : OrganizationCallback {
                override fun onOrganizationLoaded(organization: Organization) {
                    // Stored as JSON because isMaintenanceMode later reads the organization back
                    // through sessionManager.getOrganization.
                    sessionManager.saveOrganization(Gson().toJson(organization))
                    loadApplications()
                }

                override fun onOrganizationFailed(message: String) {
                    showMessage(message)
                    hideProgress()
                }

                override fun onSessionExpired() {
                    AppUtils.sendSessionExpireEvent(requireActivity())
                }
            })
            showProgress()
            fetchOrganization(sessionManager.user.organizationId)
        }
    }

    private fun loadApplications() {
        ApplicationRepository(mContext).apply {
            setResponseInterface(object : ApplicationCallback {
                // The list is not used here; within this code the chain goes on only through
                // onApplicationSelected.
                override fun onApplicationsLoaded(list: List<ApplicationData>) {

                }

                override fun onApplicationsError(error_message: String?) {
                    showMessage(error_message)
                    hideProgress()
                }

                override fun onApplicationSelected(applicationData: ApplicationData) {
                    updateMaintenanceView()

                }

                override fun onSessionExpired() {
                    AppUtils.sendSessionExpireEvent(requireActivity())
                }
            })
            fetchApplication(sessionManager.applicationId)
        }
    }
    /**
     * Calls requireView, which throws if the application callback arrives after the view has been
     * destroyed.
     */
    private fun updateMaintenanceView() {
        when (isMaintenanceMode()) {
            true -> {
                requireView().findViewById<ConstraintLayout>(R.id.clMaintenanceMode).visibility = View.VISIBLE
                requireView().findViewById<ConstraintLayout>(R.id.clCategoryContainer).visibility = View.GONE
                val mMaintenanceMessageTV = view?.findViewById<AppCompatTextView>(R.id.tvMaintenanceTitle)
                // Any link in this chain can be null, and the text view then shows null text.
                mMaintenanceMessageTV?.text = sessionManager.getOrganization()?.orgCustomizationSettings?.userLabels?.maintenanceMessage
            }
            false -> {
                requireView().findViewById<ConstraintLayout>(R.id.clMaintenanceMode).visibility = View.GONE
                requireView().findViewById<ConstraintLayout>(R.id.clCategoryContainer).visibility = View.VISIBLE
                loadCategories()
            }
        }
    }

    private fun isMaintenanceMode(): Boolean {
        val organization = sessionManager.getOrganization()
        // adminSettings is a JSON string inside the organization. If it is null, Gson returns null
        // and the method returns false.
        val adminSettings = Gson().fromJson(organization.adminSettings, AdminSettings::class.java)
        return adminSettings?.isMaintenanceModeEnable() == true
    }

    private fun updateAddButtonVisibility() {
        val user = sessionManager.user
        // Only the exact role "user" hides the add button; every other role, null included, shows
        // it.
        if (user.role == "user") {
            view?.findViewById<FloatingActionButton>(R.id.add_category_layout)?.visibility = View.GONE
        } else {
            view?.findViewById<FloatingActionButton>(R.id.add_category_layout)?.visibility = View.VISIBLE
        }
    }

    private fun setAddButtonListener() {
        requireView().findViewById<FloatingActionButton>(R.id.add_category_layout).setOnClickListener { openAddCategory(this, it) }
    }

    private fun setRefreshListener() {
        view?.findViewById<SwipeRefreshLayout>(R.id.swipe_to_refresh)?.setOnRefreshListener { refreshList() }
    }

    /**
     * Swipe is disabled right after the reload starts. It is enabled again by a non-empty page, by
     * onError, or by the offline branch of loadCategories.
     */
    private fun refreshList() {
        reloadList()
        view?.findViewById<SwipeRefreshLayout>(R.id.swipe_to_refresh)?.isRefreshing = false
        view?.findViewById<SwipeRefreshLayout>(R.id.swipe_to_refresh)?.isEnabled = false
    }

    private fun reloadList() {
        // The offset is zeroed and the adapter cleared before the fetch, so the first page starts
        // at 0 and does not get appended to stale items.
        loadedCount = 0
        enableAddButton()
        adapter.clearCategories()
        loadCategories()
    }

    private fun setupRecyclerView() {
        view?.findViewById<RecyclerView>(R.id.category_list_recycler_view)?.layoutManager = GridLayoutManager(context, 2)
        // The adapter starts with an empty list and receives pages through appendCategories. It
        // must exist before any receiver broadcast or reloadList touches it.
        adapter = CategoryListAdapter()
        adapter.setupAdapter(sessionManager, requireView().findViewById(R.id.category_list_recycler_view), mContext, ArrayList())
        adapter.setCellClickListener(this)
        view?.findViewById<RecyclerView>(R.id.category_list_recycler_view)?.adapter = adapter
    }

    private fun loadCategories() {
        // When offline, swipe is enabled so the user can retry by pulling. When online, the
        // progress bar stays up until onCategoriesLoaded or onError.
        if (AppUtils.isInternetConnected(mContext)) {
            showProgress()
            requestCategories()
        } else {
            hideProgress()
            view?.findViewById<SwipeRefreshLayout>(R.id.swipe_to_refresh)?.isEnabled = true
            showMessage(resources.getString(R.string.no_internet_message))
        }
    }

    private fun requestCategories() {
        categoryListRepository.fetchCategories(createCategoryRequest())
    }

    /**
     * The role is checked before categoryId. Example: role "admin", categoryId "12" and
     * loadedCount 20 give CategoryRequestData(appId, 12, "", 20, 20, "mobile", lang). Role "user"
     * sends "1" as the third argument instead. toInt throws NumberFormatException on a non-numeric
     * application or category id.
     */
    private fun createCategoryRequest(): CategoryRequestData {
        val appId = sessionManager.applicationId.toInt()
        val platform = "mobile"
        val lang = sessionManager.selectedLanguage
        val role = sessionManager.user.role
        return when {
            role == "user" -> {
                CategoryRequestData(appId, categoryId?.toInt() ?: 0, "1", pageSize, loadedCount, platform, lang)
            }
            categoryId != null -> {
                CategoryRequestData(appId, categoryId!!.toInt(), "", pageSize, loadedCount, platform, lang)
            }
            else -> {
                CategoryRequestData(appId, 0, "", pageSize, loadedCount, platform, lang)
            }
        }
    }

    private fun showProgress() {
        view?.findViewById<ProgressBar>(R.id.progress_bar)?.visibility = View.VISIBLE
    }

    private fun hideProgress() {
        view?.findViewById<ProgressBar>(R.id.progress_bar)?.visibility = View.GONE
    }

    private fun showMessage(msg: String?) {
        SdkUiHelper.showMessageDialog(mContext, msg)
    }

    private fun showList() {
        view?.findViewById<AppCompatTextView>(R.id.ipsdk_no_category_available)?.visibility = View.GONE
        view?.findViewById<SwipeRefreshLayout>(R.id.swipe_to_refresh)?.visibility = View.VISIBLE
    }

    private fun showEmptyState() {
        view?.findViewById<SwipeRefreshLayout>(R.id.swipe_to_refresh)?.visibility = View.GONE
        view?.findViewById<AppCompatTextView>(R.id.ipsdk_no_category_available)?.visibility = View.VISIBLE
    }

    /**
     * The guard blocks paging until more than one item has loaded. Example: a first page with a
     * single category leaves loadedCount at 1, so no further page is ever requested.
     */
    override fun onLoadMore() {
        if (loadedCount > 1)
            loadCategories()
    }

    /**
     * Example with pageSize 20: a page of 20 appends and calls resetLoading so paging can go on,
     * while a page of 7 appends without resetting. An empty page shows the empty state only when
     * nothing has loaded yet; after earlier pages it just hides the progress bar.
     */
    override fun onCategoriesLoaded(categories: List<CategoryData>) {
        hideProgress()
        if (categories.isNotEmpty()) {
            adapter.appendCategories(categories)
            if (categories.size >= pageSize) {
                adapter.resetLoading()
            }
            loadedCount = adapter.itemCount
            showList()
            view?.findViewById<SwipeRefreshLayout>(R.id.swipe_to_refresh)?.isEnabled = true
        } else if (loadedCount < 1) {
            showEmptyState()
        }
    }

    /**
     * A value of "0" unpublishes and asks for confirmation first. Any other value publishes at
     * once.
     */
    override fun onPublishToggle(position: Int, categoryData: CategoryData, publish: String) {
        if (publish == "0") {
            val msg = mContext.resources.getString(R.string.un_publish_category_message)
            confirmUnpublish(msg,position, categoryData, categoryData.category_id.toString(), publish)
        } else {
            publishCategory(position, categoryData, categoryData.category_id.toString(), publish)
        }
    }

    private fun publishCategory(position: Int, categoryData: CategoryData, categoryId: String, isPublish: String) {
        showProgress()
        categoryPublishRepository.publishCategory(position, categoryData, createPublishBody(categoryId, isPublish))
    }

    private fun createPublishBody(categoryId: String, isPublish: String): PublishCategoryBody {
        val publishBody = PublishCategoryBody()
        publishBody.category_id = categoryId
        publishBody.publish = isPublish
        return publishBody
    }

    override fun onCategoryPublished(publishCategoryApiResponse: PublishCategoryApiResponse, position: Int, categoryData: CategoryData) {
        hideProgress()
        // The local flag is flipped rather than read from the response: "1" becomes "0", and
        // anything else, null included, becomes "1".
        val isPublished = when (categoryData.is_published == "1") {
            true -> "0"
            false -> "1"
        }
        categoryData.is_published = isPublished
        adapter.notifyItemUpdated(position, categoryData)
    }

    /**
     * The apps and publish items are always hidden here. Logout shows only on the top-level list
     * ("0").
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.icsdk_menu_app_switcher, menu)
        val appsItem = menu.findItem(R.id.ipsdk_action_apps)
        appsItem.isVisible = false
        val logoutItem = menu.findItem(R.id.ipsdk_action_logout)
        logoutItem.isVisible = categoryId == "0"
        menu.findItem(R.id.ipsdk_action_publish)?.isVisible = false
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.ipsdk_action_apps -> {
                showFragment(R.id.container, ApplicationListFragment.newInstance())
            }
            // Logout opens the profile screen rather than logging out directly. The method returns
            // the superclass result whichever item matched.
            R.id.ipsdk_action_logout -> {
                val profileFragment = ProfileFragment.newInstance()
                this.addFragment(R.id.container, profileFragment, ProfileFragment::class.java.simpleName)
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Only the positive button goes on to publishCategory; cancel and dismiss do nothing.
     */
    private fun confirmUnpublish(message: String?, position: Int, categoryData: CategoryData, categoryId: String, isPublish: String) {
        SdkUiHelper.showAlertDialog(
            mContext,
            getString(R.string.ipsdk_alert),
            message,
            getString(R.string.unpublish),
            getString(R.string.ipsdk_cancel)) { _, which ->
            if (which == DialogInterface.BUTTON_POSITIVE)
                publishCategory(position, categoryData, categoryId, isPublish)
        }
    }

    override fun onError(errorMessage: String?) {
        showError(errorMessage)
        hideProgress()
        view?.findViewById<SwipeRefreshLayout>(R.id.swipe_to_refresh)?.isEnabled = true
    }

    /**
     * Unregistering here rather than in onDestroyView matches the one-time registration in
     * onCreateView, so the receiver lives as long as the fragment instance.
     */
    override fun onDestroy() {
        super.onDestroy()
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(categoryReceiver)
    }

    /**
     * Pushes a new list with the tapped category as its parent. The template turns a null title
     * into the text "null".
     */
    override fun onSubCategoriesClick(categoryDataList: CategoryData) {
        val fragment = CategoryListFragment.newInstance("${categoryDataList.category_id}","${categoryDataList.category_title}")
        addFragment(R.id.container,fragment, CategoryListFragment::class.java.simpleName)
    }

    override fun onToursClick(categoryDataList: CategoryData) {
        val fragment = IPSDKGuideFragment.newInstance("${categoryDataList.category_id}","${categoryDataList.category_title}",false,"${categoryDataList.is_published}")
        addFragment(R.id.container,fragment, IPSDKGuideFragment::class.java.simpleName)
    }

    /**
     * Request code 1 on the target fragment makes the bottom sheet's result come back through
     * onActivityResult below.
     */
    override fun onMoreClick(position: Int, categoryDataList: ArrayList<CategoryData>) {
        val user = sessionManager.user
        val categoryBottomSheet = CategoryBottomSheet.newInstance(position, categoryDataList,user)
        categoryBottomSheet.setTargetFragment(this, 1)
        categoryBottomSheet.show(requireActivity().supportFragmentManager, CategoryBottomSheet::class.java.simpleName)
    }

    /**
     * Acts only on request code 1 with result code 1 and non-null data. Type 2 publishes, 3
     * deletes and 4 edits the category at the returned position in the returned list.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 1 && resultCode == 1 && data != null) {
            val actionType = data.getIntExtra("type", -1)
            val position = data.getIntExtra("position", -1)
            val categoryDataList = data.getSerializableExtra("category_list") as ArrayList<CategoryData>
            when (actionType) {
                // The else belongs to the outer if. When the adapter is uninitialized or reports
                // no sub-items, the no-guide dialog is shown; otherwise the category is published
                // only if its is_published is non-null.
                2 -> if (this::adapter.isInitialized && adapter.hasSubItems(categoryDataList[position])) {
                    if (categoryDataList[position].is_published != null) {
                        onPublishToggle(position, categoryDataList[position], "1")
                    }
                } else {
                    onNoGuideAvailable(categoryDataList[position])
                }
                // A category with children cannot be deleted and only gets an alert. One with
                // tours gets the stronger confirmation text, and any other gets the plain
                // confirmation.
                3 -> if (categoryDataList[position].has_child == "1") {
                    isEditing = false
                    val deleteSubCategoryFirstMessage = mContext.resources.getString(R.string.ipsdk_delete_subcategory_first)
                    showAlert(deleteSubCategoryFirstMessage)
                }
                else if (categoryDataList[position].has_tour == "1"){
                    isEditing = false
                    val message =resources.getString(R.string.msg_confirm_delete_category_has_tour)
                    confirmDelete(message, categoryDataList[position])
                }
                else {
                    isEditing = false
                    val message = resources.getString(R.string.msg_confirm_delete_category)
                    confirmDelete(message, categoryDataList[position])
                }
                4 -> {
                    isEditing = true
                    openEditFragment(position, categoryDataList[position],isEditing)
                }
            }
        }
    }

    /**
     * Shows a single OK button, since the second label is null. Clicking it goes to ignoreDialog,
     * which does nothing.
     */
    private fun showAlert( message : String) {
        SdkUiHelper.showTwoButtonDialog(
            mContext,
            message,
            getString(R.string.ipsdk_ok),
            null) { _, _ -> ignoreDialog() }
    }


    /**
     * The Create button leads to the same tours screen as tapping a category's tours.
     */
    private fun onNoGuideAvailable(categoryData: CategoryData) {
        SdkUiHelper.showAlertDialog(
            mContext,
            getString(R.string.ipsdk_no_guide_alert_title),
            getString(R.string.ipsdk_no_guide_alert_desc),
            getString(R.string.ipsdk_create),
            getString(R.string.ipsdk_cancel)) { _, which ->
            if (which == DialogInterface.BUTTON_POSITIVE)
                onToursClick(categoryData)
        }
    }

    private fun ignoreDialog() {
        //  Do Nothing
    }

    /**
     * Removes the item from this adapter and then broadcasts a child removal. Every registered
     * CategoryListFragment receives that broadcast, this one included, and passes it to
     * removeSubCategory.
     */
    override fun onCategoryDeleted(response : DeleteCategoryApiResponse, categoryData: CategoryData) {
        hideProgress()
        val msgCategoryDeleted = mContext.resources.getString(R.string.ipsdk_category_deleted)
        Toast.makeText(this.context,msgCategoryDeleted, Toast.LENGTH_SHORT).show()
        adapter.removeCategory(categoryData)
        notifyChildRemoved(categoryData)
    }
    private fun confirmDelete(message: String?, categoryData: CategoryData) {
        SdkUiHelper.showAlertDialog(
            mContext,
            getString(R.string.ipsdk_alert),
            message,
            getString(R.string.ipsdk_delete),
            getString(R.string.ipsdk_cancel)) { _, which ->
            if (which == DialogInterface.BUTTON_POSITIVE)
                deleteCategory(categoryData)
        }
    }

    /**
     * The progress bar stays up until onCategoryDeleted or onError hides it.
     */
    private fun deleteCategory(categoryData: CategoryData) {
        showProgress()
        categoryDeleteRepository.deleteCategory(categoryData, createDeleteBody("${categoryData.category_id}"))
    }

    private fun notifyChildAdded(categoryData: CategoryData) {
        AppUtils.sendLocalBroadcast(mContext, Intent("refresh_category_list").putExtra("has_child_tag","add").putExtra("has_child","has_child").putExtra("category_list_response",categoryData))
    }

    private fun notifyChildRemoved(categoryData: CategoryData) {
        AppUtils.sendLocalBroadcast(mContext, Intent("refresh_category_list").putExtra("has_child_tag","remove").putExtra("has_child","has_child").putExtra("category_list_response",categoryData))
    }

    private fun createDeleteBody(categoryId: String): DeleteCategoryBody {
        val deleteBody = DeleteCategoryBody()
        deleteBody.category_id = categoryId
        return deleteBody
    }

    private fun openEditFragment(position: Int, categoryData: CategoryData,isEditing :Boolean) {
        val fragment = CreateCategoryFragment.newInstance(position, categoryData,isEditing)
        addFragment(R.id.container,fragment,CreateCategoryFragment::class.java.simpleName)
    }

    /**
     * Enables the options menu callbacks. It runs the redirect before onCreateView, so a
     * redirected screen is added on top before this list builds its view.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        openRedirectedScreen()
    }

        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Arguments are read, repositories built and the four receivers registered only on the
        // first call. Registration comes after initRepositories because it needs mContext.
        if (!::rootView.isInitialized) {

            categoryId = arguments?.getString("category_id")
            categoryTitle = arguments?.getString("category_title")

            initRepositories()
            LocalBroadcastManager.getInstance(mContext).registerReceiver((categoryReceiver), IntentFilter("update_category_list"))
            LocalBroadcastManager.getInstance(mContext).registerReceiver((categoryReceiver), IntentFilter("add_category_list"))
            LocalBroadcastManager.getInstance(mContext).registerReceiver((categoryReceiver), IntentFilter("refresh_category_list"))
            LocalBroadcastManager.getInstance(mContext).registerReceiver((categoryReceiver), IntentFilter("tour_published_count"))


            rootView = inflater.inflate(R.layout.ipsdk_category_list_fragment, container, false)


            bindSearchContainer(rootView)
        }
        return rootView
    }
    /**
     * Reapplies this list's action bar title and add button state whenever BaseFragment reports
     * the screen loaded again.
     */
    override fun onLoadData() {
        super.onLoadData()
        updateHeader()

    }

    /**
     * Uses the same keys as newInstance, so the returned bundle can serve as arguments for a new
     * CategoryListFragment.
     */
    fun saveState(): Bundle = Bundle().apply {
        putString("category_id", categoryId)
        putString("category_title", categoryTitle)
    }
    private fun bindSearchContainer(view: View) {
        // Reads from rootView rather than the parameter. rootView has already been assigned when
        // onCreateView calls this.
        val viewOfContainer= rootView.findViewById<ConstraintLayout>(R.id.et_categoryListPage_searchContainer)
        searchContainer = viewOfContainer
        viewOfContainer?.setOnClickListener {
          openSearch(this, it)
        }
    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Later view recreations reuse the cached rootView, whose recycler, listeners and data are
        // already set, so this block runs once.
        if (!viewInitialized) {
            viewInitialized = true
            setupRecyclerView()
            setRefreshListener()
            // Swipe stays disabled until the first page or an error re-enables it, which prevents
            // a pull-to-refresh racing the startup chain.
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_to_refresh)?.isEnabled = false
            // Categories are requested only at the end of the organization and application
            // callbacks, not directly here.
            loadOrganization()
            updateAddButtonVisibility()
            setAddButtonListener()
        }
    }
    override fun onSessionExpired() {
        // The interface-qualified super call is needed because more than one supertype declares
        // onSessionExpired.
        super<CategoryLoadListener>.onSessionExpired()
        AppUtils.sendSessionExpireEvent(requireActivity())
    }

    override fun onListEmpty() {
        // The isAdded check stops requireActivity from throwing when the callback arrives after
        // the fragment has been detached.
        if (!isAdded) return
        val activity = requireActivity()
        val fm: FragmentManager = activity.supportFragmentManager
        fm.popBackStackImmediate()
    }

    override fun onDestroyView() {
        super.onDestroyView()

    }

    companion object {
        /**
         * Both values are stored as strings. "0" as category_id marks the top-level list.
         */
        fun newInstance(category_id: String,category_title: String): CategoryListFragment {
            val categoryListFragment = CategoryListFragment()
            val bundle = Bundle()
            bundle.putString("category_id",category_id)
            bundle.putString("category_title",category_title)
            categoryListFragment.arguments = bundle
            return categoryListFragment
        }
    }


    /**
     * Replaces this screen rather than stacking on it, and tags the search fragment with the full
     * class name, unlike the simpleName tags used elsewhere.
     */
    private fun openSearch(fragment: CategoryListFragment, view: View?) {
        fragment.popAndAddFragment(
            R.id.container, IPSDKSearchGuideFragment.newInstance("", "Guides", true),
            IPSDKSearchGuideFragment::class.java.name
        )
    }

    private fun openAddCategory(categoryListFragment: CategoryListFragment, view: View?) {
        // The add button stays disabled until reloadList or updateHeader enables it again.
        categoryListFragment.disableAddButton()
        // The new category's parent is this list's categoryId, or "0" when that is null. A null
        // title becomes the text "null".
        val fragment = categoryId?.let {
            CreateCategoryFragment.newInstance(categoryId!!,"${categoryListFragment.categoryTitle}")
        }
            ?: CreateCategoryFragment.newInstance("0","${categoryListFragment.categoryTitle}")
        categoryListFragment.addFragment(
            R.id.container,
            fragment,
            CreateCategoryFragment::class.java.simpleName
        )
    }
}
