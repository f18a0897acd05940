/*
 * Shows a tour's steps in a drag-reorderable list and drives adding, editing, deleting and
 * reordering steps, plus publishing and unlocking from the toolbar. Arguments supply the tour id,
 * title and published state. onViewCreated builds the adapter once and fetches the tour, and
 * onTourPosted stores it, feeds the adapter and refreshes the empty view, the menu and the
 * step-count broadcast. Adapter events call back into this fragment, each server result returns
 * through one of the listener interfaces, and changes are announced by local broadcasts. Most
 * actions do nothing until a tour has loaded. The root view and adapter survive view recreation.
 */
package org.zenvenix.creator.feature.steplist.view

import GarroNia.OPEN_BRACE.AppUtils
import GarroNia.OPEN_BRACE.BaseFragment
import GarroNia.OPEN_BRACE.Constants
import GarroNia.OPEN_BRACE.EditMessageStepFragment
import GarroNia.OPEN_BRACE.FilePathResolver
import GarroNia.OPEN_BRACE.HolderSelectionListener
import GarroNia.OPEN_BRACE.SdkUiHelper
import GarroNia.OPEN_BRACE.SmartTipStepFragment
import GarroNia.OPEN_BRACE.StepDeleteListener
import GarroNia.OPEN_BRACE.StepListTouchCallback
import GarroNia.OPEN_BRACE.StepUpdateListener
import GarroNia.OPEN_BRACE.TourPostCallback
import GarroNia.OPEN_BRACE.TourPublishListener
import GarroNia.OPEN_BRACE.TourStepsFragment

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.Toast

import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.gson.Gson

import org.json.JSONArray
import org.json.JSONObject
import org.zenvenix.creator.IPSDKCreatorService
import org.zenvenix.creator.R
import org.zenvenix.creator.accessibilityService.EventData
import org.zenvenix.creator.feature.guide.GuidePublishRepository
import org.zenvenix.creator.feature.guide.GuideUnlockRepository
import org.zenvenix.creator.feature.home.view.IPSDKHomeDialogActivity
import org.zenvenix.creator.feature.imageStep.view.fragment.ImageEditorFragment
import org.zenvenix.creator.feature.imageStep.view.fragment.ImageStepGalleryFragment
import org.zenvenix.creator.feature.steplist.StepDeleteRepository
import org.zenvenix.creator.feature.steplist.StepListRepository
import org.zenvenix.creator.feature.steplist.StepUpdateOrderRepository
import org.zenvenix.creator.feature.tooltip.view.service.ICSDKTooltipPreviewService
import org.zenvenix.creator.feature.tutorial.createTurorial.view.CreateTutorialPDFStepFragment
import org.zenvenix.creator.restapi.model.ImageItemData
import org.zenvenix.creator.restapi.model.ImageStepInfo
import org.zenvenix.creator.restapi.model.StepDeleteApiResponse
import org.zenvenix.creator.restapi.model.StepDeleteBody
import org.zenvenix.creator.restapi.model.StepUpdateOrderApiResponse
import org.zenvenix.creator.restapi.model.StepUpdateOrderBody
import org.zenvenix.creator.restapi.model.TourPostTour
import org.zenvenix.creator.restapi.model.TourPublishApiResponse
import org.zenvenix.creator.restapi.model.TourPublishBody
import org.zenvenix.creator.restapi.model.TourSteps
import org.zenvenix.creator.restapi.model.TourUnlockBody
import org.zenvenix.creator.util.AppSessionManager

class ICSDKStepListFragment : BaseFragment(), TourPostCallback, StepDeleteListener, StepUpdateListener,
    TourPublishListener, ICSDKStepListAdapter.OnItemSelectListener, HolderSelectionListener {

    private var tourId: String = ""
    private var tourTitle: String? = null
    /**
     * Defaults to "1"; used only when showing the published dialog.
     */
    private var publishedState: String? = "1"
    /**
     * Null until the first load; most handlers return early while it is null.
     */
    var tour: TourPostTour? = null
    lateinit var adapter: ICSDKStepListAdapter
    lateinit var menuItemPublish: MenuItem
    private lateinit var menuItemUnlock: MenuItem
    private lateinit var sessionManager: AppSessionManager
    private lateinit var touchHelper: ItemTouchHelper
    private var rootView: View? = null
    /**
     * Set by the first load result, so onLoadData refetches only after onViewCreated has fetched
     * once.
     */
    private var isListLoaded = false

    /**
     * True only when is_locked is exactly "0"; a null tour is not editable.
     */
    val isEditable: Boolean
        get() = tour?.is_locked == "0"

    /**
     * Registered at construction, as the Activity Result API requires registration before the
     * fragment starts.
     */
    private val imagePickerLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult(), ::onImagesPicked)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        tourId = arguments?.getString(Constants.TOUR_ID) ?: ""
        tourTitle = arguments?.getString(Constants.TOUR_TITLE)
        publishedState = arguments?.getString("is_published", "1")
        // The inflated view is cached and returned again on later calls, so the guard in
        // onViewCreated sees an existing adapter.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.icsdk_fragment_step_list, container, false)
        }
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // On a reused view the adapter, drag helper, toolbar and first fetch already exist and are
        // not built again.
        if (::adapter.isInitialized) return
        sessionManager = AppSessionManager(requireActivity())
        adapter = ICSDKStepListAdapter(requireActivity())
        adapter.setOnItemSelectListener(this)
        // The callback reorders through the adapter; drags start from onHolderSelected.
        touchHelper = ItemTouchHelper(StepListTouchCallback(adapter))
        val recyclerView = view.findViewById<RecyclerView>(R.id.rv_stepList)
        recyclerView.layoutManager = LinearLayoutManager(requireActivity())
        touchHelper.attachToRecyclerView(recyclerView)
        view.findViewById<FloatingActionButton>(R.id.fab_add_step).setOnClickListener { onAddStep() }
        setupToolbar(view)
        fetchSteps()
    }

    override fun onLoadData() {
        super.onLoadData()
        (activity as IPSDKHomeDialogActivity?)?.supportActionBar?.hide()
        if (isListLoaded) fetchSteps()
    }

    private fun setupToolbar(view: View) {
        (activity as IPSDKHomeDialogActivity?)?.supportActionBar?.hide()
        val toolbar = view.findViewById<Toolbar>(R.id.toolbar)
        toolbar.findViewById<AppCompatTextView>(R.id.tv_toolbar_title).text = tourTitle
        toolbar.navigationIcon = ContextCompat.getDrawable(requireActivity(), R.drawable.ipsdk_ic_back_arrow)
        toolbar.setNavigationOnClickListener { requireActivity().supportFragmentManager.popBackStack() }
        toolbar.inflateMenu(R.menu.icsdk_menu_step_list)
        menuItemPublish = toolbar.menu.findItem(R.id.icsdk_action_step_publish)
        menuItemUnlock = toolbar.menu.findItem(R.id.icsdk_action_step_unlock)
        // Both items stay hidden until updateMenu runs after a tour loads.
        menuItemPublish.isVisible = false
        menuItemUnlock.isVisible = false
        // Clicks are consumed but ignored while no tour has loaded.
        toolbar.setOnMenuItemClickListener { item ->
            val currentTour = tour
            if (currentTour != null) {
                when (item.itemId) {
                    R.id.icsdk_action_step_publish -> onPublishClicked(currentTour)
                    R.id.icsdk_action_step_unlock -> confirmUnlock(currentTour)
                }
            }
            true
        }
    }

    /**
     * For example, a tour locked "1" and published "0" with role "admin" shows both publish and
     * unlock, while the add button stays hidden because the tour is not editable. Publish is
     * disabled while there are no steps.
     */
    private fun updateMenu() {
        val currentTour = tour ?: return
        val canPublish = "user" != sessionManager.user.original_role
        menuItemPublish.isVisible = canPublish
        menuItemUnlock.isVisible = canPublish && currentTour.is_locked == "1"
        menuItemPublish.icon = ContextCompat.getDrawable(
            requireActivity(),
            if (currentTour.is_published == "1") R.drawable.ipsdk_ic_unpublish_icon else R.drawable.ipsdk_ic_publish_icon
        )
        menuItemPublish.isEnabled = currentTour.steps.isNotEmpty()
        requireView().findViewById<FloatingActionButton>(R.id.fab_add_step).visibility =
            if (isEditable && currentTour.is_published == "0") View.VISIBLE else View.GONE
    }

    /**
     * The result arrives in onTourPosted, onTourCompleted or onError, and the list is fetched in
     * the session's selected language.
     */
    private fun fetchSteps() {
        showProgress()
        val repository = StepListRepository(requireActivity())
        repository.setResponseInterface(this)
        repository.fetchStepList(tourId, sessionManager.selectedLanguage)
    }

    fun showProgress() {
        view?.findViewById<ProgressBar>(R.id.progress_bar)?.visibility = View.VISIBLE
    }

    fun hideProgress() {
        view?.findViewById<ProgressBar>(R.id.progress_bar)?.visibility = View.GONE
    }

    private fun updateEmptyView() {
        // A null tour counts as empty, so the empty text shows.
        val isEmpty = tour?.steps.isNullOrEmpty()
        view?.findViewById<AppCompatTextView>(R.id.tv_stepList_empty)?.visibility =
            if (isEmpty) View.VISIBLE else View.GONE
    }

    /**
     * Uses the same keys as newInstance, so the bundle has the argument layout.
     */
    fun saveState(): Bundle {
        val bundle = Bundle()
        bundle.putString(Constants.TOUR_ID, tourId)
        bundle.putString(Constants.TOUR_TITLE, tourTitle)
        bundle.putString("is_published", publishedState)
        return bundle
    }

    // ────────────────────────────────────────────────────────────
    // STEP LIST
    // ────────────────────────────────────────────────────────────

    override fun onTourPosted(tour: TourPostTour) {
        // Each load replaces the stored tour and refreshes the adapter.
        hideProgress()
        isListLoaded = true
        this.tour = tour
        adapter.setData(tour, tour.steps, isEditable, this, sessionManager)
        val recyclerView = view?.findViewById<RecyclerView>(R.id.rv_stepList)
        // The adapter is attached only once; later loads update it through setData.
        if (recyclerView != null && recyclerView.adapter == null) recyclerView.adapter = adapter
        updateEmptyView()
        updateMenu()
        broadcastStepCount(tour)
    }

    /**
     * Ends loading without changing the tour; the empty view reflects whatever tour is stored.
     */
    override fun onTourCompleted() {
        hideProgress()
        isListLoaded = true
        updateEmptyView()
    }

    override fun onError(message: String?) {
        hideProgress()
        showError(message)
    }

    private fun broadcastStepCount(tour: TourPostTour) {
        // Overwrites the tour's step_count with the list size, so 3 steps give "3", then sends the
        // tour as a Parcelable under "tour".
        tour.step_count = tour.steps.size.toString()
        AppUtils.sendLocalBroadcast(context, Intent("step_count").putExtra("tour", tour as Parcelable))
    }

    // ────────────────────────────────────────────────────────────
    // ADAPTER EVENTS
    // ────────────────────────────────────────────────────────────

    override fun onItemClicked(tourSteps: List<TourSteps>, position: Int) {
        // Smart-tip tours close the activity and show a preview half a second later. Other types
        // open TourStepsFragment at the clicked position.
        val currentTour = tour ?: return
        if (currentTour.tour_type.contains("smartTip")) {
            requireActivity().finish()
            Handler(Looper.getMainLooper()).postDelayed({ ICSDKTooltipPreviewService.newInstance().showPreview(currentTour) }, 500)
            return
        }
        addFragment(
            R.id.container,
            TourStepsFragment.newInstance(tourSteps, sessionManager.user.cdnSignature, position, tourTitle),
            TourStepsFragment::class.java.simpleName
        )
    }

    override fun onStepDeleted(stepId: String) {
        showProgress()
        val body = StepDeleteBody()
        // The id must be numeric, since toInt throws otherwise.
        body.step_id = stepId.toInt()
        val repository = StepDeleteRepository(requireActivity())
        repository.setResponseInterface(this)
        repository.deleteStep(stepId, body)
    }

    /**
     * The server has confirmed the delete; the broadcast count is read from tour.steps.
     */
    override fun onStepDeleted(response: StepDeleteApiResponse, stepId: String) {
        hideProgress()
        adapter.removeStep(stepId)
        tour?.let { broadcastStepCount(it) }
        updateMenu()
    }

    /**
     * Renumbers steps from 1 in adapter order before the server replies: dragging B above A in
     * A,B,C gives B=1, A=2, C=3. Each id and new order goes into a JSON array. The parameter
     * shadows the tourId field.
     */
    override fun onStepsReordered(tourId: String?) {
        val steps = adapter.currentTourSteps()
        val json = JSONArray()
        for ((index, step) in steps.withIndex()) {
            step.step_order = (index + 1).toString()
            json.put(JSONObject().put(Constants.STEP_ID, step.step_id).put(Constants.STEP_ORDER, step.step_order))
        }
        val body = StepUpdateOrderBody()
        body.tour_id = tourId
        body.json = json
        val repository = StepUpdateOrderRepository(requireActivity())
        repository.setResponseInterface(this)
        repository.updateStepOrder(body)
    }

    /**
     * Only redraws; the local orders were already set before the request.
     */
    override fun onStepUpdated(response: StepUpdateOrderApiResponse) {
        adapter.notifyDataSetChanged()
    }

    override fun onStepsEmpty() {
        updateEmptyView()
    }

    /**
     * False when the settings cannot be parsed into a tutorial type.
     */
    private fun isUploadTutorial(tour: TourPostTour): Boolean =
        "upload" == SdkUiHelper.parseTourSettings(tour.tour_settings)?.tutorialTourType

    /**
     * Upload tutorials always use the PDF step editor. Otherwise the editor follows step_type, and
     * types other than image, message and smartTip are ignored. Message and smart-tip settings are
     * parsed from JSON into EventData.
     */
    override fun onStepEdit(steps: TourSteps) {
        val currentTour = tour ?: return
        if (isUploadTutorial(currentTour)) {
            val pdfStep = CreateTutorialPDFStepFragment()
            pdfStep.setTour(currentTour)
            pdfStep.setStepData(steps)
            addFragment(R.id.container, pdfStep, CreateTutorialPDFStepFragment::class.java.name)
            return
        }
        when (steps.step_type) {
            "image" -> {
                val editor = ImageEditorFragment()
                editor.setTourStep(steps)
                addFragment(R.id.container, editor, ImageEditorFragment::class.java.name)
            }
            "message" -> addFragment(
                R.id.container,
                EditMessageStepFragment.newInstance(tourId, tourTitle, steps.step_type, Gson().fromJson(steps.step_settings, EventData::class.java), steps),
                EditMessageStepFragment::class.java.name
            )
            "smartTip" -> addFragment(
                R.id.container,
                SmartTipStepFragment.newInstance(tourId, tourTitle, steps.step_type, Gson().fromJson(steps.step_settings, EventData::class.java), steps),
                SmartTipStepFragment::class.java.name
            )
        }
    }

    /**
     * Does nothing until a tour has loaded.
     */
    override fun onAddStep() {
        val currentTour = tour ?: return
        if (isUploadTutorial(currentTour)) {
            val pdfStep = CreateTutorialPDFStepFragment()
            pdfStep.setTour(currentTour)
            addFragment(R.id.container, pdfStep, CreateTutorialPDFStepFragment::class.java.name)
        } else if (currentTour.tour_type.contains(Constants.SMART_TIP) || currentTour.tour_type.contains(Constants.WALKTHROUGH_TOUR)) {
            val stepType = if (currentTour.tour_type.contains(Constants.SMART_TIP)) Constants.SMART_TIP else Constants.MESSAGE
            requireActivity().startService(
                Intent(requireActivity(), IPSDKCreatorService::class.java)
                    .putExtra(Constants.TOUR_ID, tourId).putExtra(Constants.TOUR_TITLE, tourTitle)
                    .putExtra(Constants.STEP_TYPE, stepType)
                    .putExtra(Constants.STEP_ORDER, (currentTour.steps.size + 1).toString())
            )
            requireActivity().finish()
        } else {
            // All other tour types add image steps from picked images.
            FilePathResolver.openImagePicker(requireActivity(), true, imagePickerLauncher)
        }
    }

    private fun onImagesPicked(result: ActivityResult) {
        val data = result.data
        if (result.resultCode != Activity.RESULT_OK || data == null) return
        val uris = ArrayList<android.net.Uri>()
        val clip = data.clipData
        // Several picks arrive as clip data, and a single pick as the intent's data.
        if (clip != null) {
            for (i in 0 until clip.itemCount) uris.add(clip.getItemAt(i).uri)
        } else {
            data.data?.let { uris.add(it) }
        }
        val images = ArrayList<ImageItemData>()
        for (uri in uris) {
            // Uris that resolve to no path are skipped.
            val path = FilePathResolver.getPath(requireActivity(), uri) ?: continue
            val size = AppUtils.getFileSizeMb(path)
            // Only files strictly between 0 and 5 MB are kept, so 4.9 passes and 5.0 is dropped.
            if (size > 0f && size < 5f) {
                val item = ImageItemData()
                item.imagePath = path
                item.originalImagePath = path
                images.add(item)
            }
        }
        // If nothing passes, an error shows and no gallery opens, even when some images were
        // picked.
        if (images.isEmpty()) {
            showError(getString(R.string.image_size_validation_message))
            return
        }
        // The current step count, or 0 with no tour, is passed along with the kept images.
        val info = ImageStepInfo(tourId, tour?.steps?.size ?: 0, images)
        addFragment(
            R.id.container,
            ImageStepGalleryFragment.newInstance(info, tourTitle),
            ImageStepGalleryFragment::class.java.name
        )
    }

    override fun onHolderSelected(holder: ICSDKStepListAdapter.StepViewHolder?) {
        // A drag starts only when the adapter supplies a holder.
        if (holder != null) touchHelper.startDrag(holder)
    }

    // ────────────────────────────────────────────────────────────
    // PUBLISH / UNLOCK
    // ────────────────────────────────────────────────────────────

    private fun onPublishClicked(tour: TourPostTour) {
        // A published tour asks for confirmation and then publishes again, which unpublishes it. A
        // locked tour is unlocked first with publishing requested, and any other tour is published
        // directly.
        if (tour.is_published == "1") {
            SdkUiHelper.showAlertDialog(
                requireActivity(),
                "",
                getString(R.string.un_publish_guide_message),
                getString(R.string.unpublish),
                getString(R.string.ipsdk_cancel)
            ) { _, which ->
                if (which == DialogInterface.BUTTON_POSITIVE) publishTourFromMenu(tour)
            }
        } else if (tour.is_locked == "1") {
            unlockTour(tour, true)
        } else {
            publishTourFromMenu(tour)
        }
    }

    /**
     * Unlocks without publishing afterwards.
     */
    private fun confirmUnlock(tour: TourPostTour) {
        SdkUiHelper.showAlertDialog(
            requireActivity(),
            getString(R.string.ipsdk_alert),
            getString(R.string.msg_confirm_unlock_guide),
            getString(R.string.ipsdk_ok),
            getString(R.string.ipsdk_cancel)
        ) { _, which ->
            if (which == DialogInterface.BUTTON_POSITIVE) unlockTour(tour, false)
        }
    }

    /**
     * Publish stays disabled while the unlock runs. The result goes to TourUnlockCallback with the
     * publish flag and this fragment.
     */
    private fun unlockTour(tour: TourPostTour, publishAfterUnlock: Boolean) {
        showProgress()
        menuItemPublish.isEnabled = false
        val body = TourUnlockBody()
        body.tour_id = tour.tour_id
        val repository = GuideUnlockRepository(requireActivity())
        repository.setResponseInterface(TourUnlockCallback(publishAfterUnlock, this))
        repository.unlockTour(tour, body)
    }

    /**
     * The result arrives in onTourPublished, or in onError.
     */
    fun publishTourFromMenu(tour: TourPostTour) {
        showProgress()
        val body = TourPublishBody()
        body.tour_id = tour.tour_id
        val repository = GuidePublishRepository(requireActivity())
        repository.setResponseInterface(this)
        repository.publishTour(tour, body)
    }

    /**
     * Flips the local state: "1" becomes "0" and any other value becomes "1". The dialog appears
     * only on publish and only when publishedState is non-null; unpublishing shows a toast.
     */
    override fun onTourPublished(publishResponse: TourPublishApiResponse, tour: TourPostTour) {
        hideProgress()
        tour.is_published = if (tour.is_published == "1") "0" else "1"
        adapter.updatePublishState(tour.is_published)
        updateMenu()
        if (tour.is_published == "1") {
            publishedState?.let {
                SdkUiHelper.showGuidePublishedDialog(requireActivity(), getString(R.string.ipsdk_ok), null, tour.tour_type, it) { _, _ -> }
            }
        } else {
            Toast.makeText(context, getString(R.string.ipsdk_guide_unpublished), Toast.LENGTH_SHORT).show()
        }
        AppUtils.sendLocalBroadcast(context, Intent("update_tour_publish").putExtra("tour", tour as Parcelable))
    }

    /**
     * Refreshes the menu for the tour's new lock state and announces it with a local broadcast.
     */
    fun broadcastUnlockUpdate(tour: TourPostTour) {
        updateMenu()
        AppUtils.sendLocalBroadcast(context, Intent("update_tour_unlock").putExtra("tour", tour as Parcelable))
    }

    companion object {
        /**
         * Packs the same keys that saveState writes; publishedState defaults to "1".
         */
        fun newInstance(tourId: String, tourTitle: String, publishedState: String? = "1"): ICSDKStepListFragment {
            val fragment = ICSDKStepListFragment()
            val bundle = Bundle()
            bundle.putString(Constants.TOUR_ID, tourId)
            bundle.putString(Constants.TOUR_TITLE, tourTitle)
            bundle.putString("is_published", publishedState)
            fragment.arguments = bundle
            return fragment
        }
    }
}
