/*
 * Shows a live preview of a tour's tooltip steps over the current activity. showPreview inflates a
 * preview frame and adds it to the helper's root view. For each step it parses the settings into
 * EventData, finds the matching on-screen view and decorates it. Steps of type disableElement get
 * a colored overlay whose tap opens a description bubble; other steps get an icon beside the
 * target that opens or toggles a SmartTipView title bubble. mContext and mPreviewScreen are set in
 * showPreview and read by most other methods, so showPreview must run first, and a companion flag
 * records whether a preview is open.
 */
package org.zenvenix.creator.feature.tooltip.view.service

import GarroNia.OPEN_BRACE.Constants
import GarroNia.OPEN_BRACE.ImageLoader
import GarroNia.OPEN_BRACE.SdkUiHelper
import GarroNia.OPEN_BRACE.ViewFinder
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import com.google.gson.Gson
import org.zenvenix.creator.R
import org.zenvenix.creator.accessibilityService.EventData
import org.zenvenix.creator.feature.home.view.IPSDKHomeDialogActivity
import org.zenvenix.creator.restapi.model.ICSDKSmartTipInfo
import org.zenvenix.creator.restapi.model.TourPostTour
import org.zenvenix.creator.restapi.model.TourSteps
import org.zenvenix.creator.util.AppSessionManager
import org.zenvenix.creator.util.popuptooltip.SmartTipView

class ICSDKTooltipPreviewService {
    private lateinit var mTour: TourPostTour
    private val helper = ViewFinder()
    /**
     * Icon edge length in dp; halved values use integer division, so 40 gives 20.
     */
    private var iconSizeDp = 40
    /**
     * Frame that holds every icon, overlay and bubble of the current preview; it is lateinit, so
     * any method reading it throws until showPreview has assigned it.
     */
    private lateinit var mPreviewScreen: FrameLayout
    /**
     * Activity captured in showPreview and used to build every view; also lateinit.
     */
    private lateinit var mContext: Context

    fun getHelper(): ViewFinder = helper

    fun setTour(tour: TourPostTour) {
        this.mTour = tour
    }

    /**
     * Displays preview of tooltips on the current activity
     */
    fun showPreview(tour: TourPostTour) {
        this.mTour = tour

        // Drops a frame left by an earlier call, so only one preview frame sits in the root view
        // at a time.
        this.removeOldPreview()

        previewShowing = true
        val activity = helper.getCurrentActivity() ?: return
        this.mContext = activity
        // Inflated with no parent; only the inner frame is attached to the root view below.
        val previewView = LayoutInflater.from(activity).inflate(R.layout.icsdk_tooltip_preview_view, null)

        mPreviewScreen = previewView.findViewById(R.id.icsdk_tooltip_preview_frame)

        // Remove the launcher widget from the decor view
        val decorView = activity.window.decorView as ViewGroup
        val launcherWidget = decorView.findViewById<View>(Constants.LAUNCHER_VIEW_ID)
        if (launcherWidget != null) {
            decorView.removeView(launcherWidget)
        }

        val closeButton = previewView.findViewById<AppCompatButton>(R.id.bt_tooltipPreviewClose)

        val rootView = helper.getRootView()
        // This must happen before the step loop, because inflateSmartTip and createTipIcon add
        // their views to this frame.
        rootView.addView(mPreviewScreen)

        // Closing removes the frame, clears the shared flag and hands control back to the home
        // dialog from this activity.
        closeButton.setOnClickListener {
            helper.getRootView().removeView(mPreviewScreen)
            previewShowing = false
            openHomeDialog(activity)
        }

        // Steps are shown in list order; a later step with the same step_id replaces the earlier
        // icon (see inflateSmartTip).
        for (step in mTour.steps) {
            showTooltip(step)
        }
    }

    /**
     * Opens the IPSDKHomeDialogActivity.
     */
    private fun openHomeDialog(activity: Activity) {
        val intent = Intent(activity, IPSDKHomeDialogActivity::class.java).apply {
            // SINGLE_TOP reuses the dialog activity if it already sits at the top of the task
            // instead of stacking a new copy.
            flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        // The current screen's class name is stored in the session before the dialog starts.
        AppSessionManager(activity).setCurrentScreen(activity.javaClass.name)
        activity.startActivity(intent)
    }

    /**
     * Parses the step's step_settings JSON into EventData, then overwrites the identity and text
     * fields from the step itself, so the step's values win over anything in the JSON. A null step
     * or null settings gives null, as Gson returns null for null input.
     */
    private fun buildEventData(step: TourSteps?): EventData? {
        return Gson().fromJson(step?.step_settings, EventData::class.java)?.apply {
            // The title comes from the parsed smart-tip guidance message, not from the step.
            stepTitle = smartTipInfo?.guidanceMessage
            tour_id = step?.tour_id
            application_id = step?.application_id
            step_id = step?.step_id
            step_order = step?.step_order
            stepDescription = step?.step_description
        }
    }

    /**
     * Attaches a tip only when the target is found in the current activity and reported visible;
     * otherwise the step is skipped without any message.
     */
    private fun showTooltip(step: TourSteps?) {
        val eventData = buildEventData(step)
        if (eventData != null) {
            // Resolve target view
            val targetView = helper.getCurrentActivity()?.let { activity ->
                helper.findTargetView(activity, helper.getRootView(), eventData)
            }

            // Validate visibility
            if (targetView != null && helper.isViewVisible(targetView)) {
                attachTooltip(targetView, eventData)
            }
        }

        // Track visibility changes of the root view
        helper.getRootView().visibilityChanged(VisibilityChangeLogger)
    }

    private fun attachTooltip(targetView: View, eventData: EventData) {
        addSmartTipView(eventData, targetView)
    }

    /**
     * Registers a global layout listener that stores the last seen visibility in the view's tag
     * and calls action only when it changes; the first pass always fires because the tag starts
     * null. showTooltip calls this once per step, so each step adds another listener to the root
     * view.
     */
    private fun View.visibilityChanged(action: (View) -> Unit) {
        viewTreeObserver.addOnGlobalLayoutListener {
            val newVisibility = visibility
            val lastVisibility = tag as Int?
            if (lastVisibility == null || lastVisibility != newVisibility) {
                tag = visibility
                action.invoke(this)
            }
        }
    }

    private fun addSmartTipView(
        eventData: EventData,
        targetView: View) {
        inflateSmartTip(
            helper.getCurrentActivity(),
            eventData,
            eventData.stepDescription,
            targetView,
            helper.getRootView(), NoOpTooltipListener())
    }

    /**
     * Returns false when a disable overlay was added and true otherwise, including when
     * smartTipInfo is null and nothing is drawn.
     */
    private fun inflateSmartTip(
        context: Context?,
        eventData: EventData?,
        description: String?,
        targetView: View,
        container: ViewGroup?,
        listener: SmartTipView.TipListener
    ): Boolean {
        val view = LayoutInflater.from(context).inflate(R.layout.icsdk_smart_tip_view, null)
        val textView = view.findViewById<AppCompatTextView>(R.id.tvSmartTipTitle)
        textView.text = eventData?.smartTipInfo?.guidanceMessage
        // Overlay steps take a separate path and never get an icon or a title bubble.
        if (eventData?.smartTipInfo?.type == "disableElement") {
            addDisableOverlay(targetView, view, mPreviewScreen, eventData)
            // Return false after disable overlay is added for ductTape elements.
            return false
        } else {
            // Finds an earlier view in the frame tagged with an EventData of the same step_id, so
            // showing a step twice replaces its icon instead of adding a second one.
            val removeTooltipView = (0 until mPreviewScreen.childCount).map { mPreviewScreen.getChildAt(it) }
                .firstOrNull { (it.tag as? EventData)?.step_id == eventData?.step_id }
            if (removeTooltipView != null) {
                mPreviewScreen.removeView(removeTooltipView)
            }
            eventData?.smartTipInfo?.let { smartTip ->
                val iconName = smartTip.smartTipIcon
                val iconPosition = smartTip.smartTipIconPosition

                val tipView = createTipIcon(iconName, iconPosition, targetView, mPreviewScreen)
                // The tag carries the EventData read later by the click handler and by the
                // duplicate check above.
                tipView.tag = eventData
                tipView.translationZ = targetView.translationZ

                // Only on_screen_load opens the bubble automatically; any other value waits for a
                // tap on the icon.
                if (smartTip.smartTipDisplayOn == "on_screen_load") {
                    // Posting to the main looper runs the bubble after this call returns, once the
                    // icon is in the frame and can serve as its anchor.
                    Handler(Looper.getMainLooper()).postDelayed({
                        showTipAfterLoad(eventData, this, tipView, smartTip, view)
                    }, 10)
                }
                tipView.setOnClickListener { onTipIconClicked(this, tipView, view, it) }
            }
        }
        return true
    }

    private fun addDisableOverlay(targetView: View, tipView: View, container: ViewGroup, eventData: EventData){
        // Create an overlay view for ductTape over the target view
        val bounds = helper.getScreenBounds(targetView)
        // The overlay copies the target's screen bounds; for example, a target at left 50, top
        // 300, sized 200 by 80 gives x 50, y 300 and a 200 by 80 overlay.
        val guardView = View(mContext).apply {
            // Set the x and y position of the view to match the position of the targetView
            x = bounds.left.toFloat()
            y = bounds.top.toFloat()

            // Set the dimensions of the overlay based on the target view
            val params = ViewGroup.LayoutParams(bounds.width(), bounds.height())
            layoutParams = params

            // Set the tag for identifying the overlay
            tag = eventData
        }
        container.addView(guardView)
        // Apply DuctTape settings
        val smartTip = eventData.smartTipInfo
        if (smartTip != null) {
            guardView.isEnabled = smartTip.showDuctTapeOnClick
            // The opacity is divided by 10, so a value of 7 becomes alpha 0.7.
            guardView.alpha = smartTip.ductTapeOpacity.toFloat() / 10f

            // Apply background color
            val bgColor = smartTip.disableElement
            // Color.parseColor accepts forms such as #RRGGBB or #AARRGGBB and throws
            // IllegalArgumentException for anything else.
            guardView.setBackgroundColor(
                Color.parseColor(bgColor)
            )
            // Handle clicks on ductTape
            guardView.setOnClickListener {
                onDisabledTapClicked(smartTip, guardView, container, it)
            }
        }
    }

    /**
     * Builds tooltip view on the specified position around the target view
     */
    private fun buildDuctTapTooltip(targetView: View, position: Int, tipView: View, container: ViewGroup) {
        // Unlike buildTooltip, this bubble auto-hides and gets no tag, so no later tap can look it
        // up to toggle it.
        SmartTipView.Builder(mContext)
            .setAnchor(targetView, position)
            .setContentView(tipView)
            .setParentView(container)
            .setAutoHide(true)
            .setClickToHide(true)
            .setSpacing(10)
            .setArrowVisible(true)
            .setShadow(false)
            .setAnimated(true)
            .setStyle(
                SmartTipView.TipStyle(35, 30, Color.WHITE)
            ).show()?.apply {
                setPadding(10, 3, 3, 3)
            }

        // Positioning is attached right away here, while buildTooltip waits 100 ms first.
        positionTooltip(tipView, position, targetView, container)
    }

    // Handle "ductTapeDescription" when user taps on ductTape (disableElement)
    private fun onDisabledTapClicked(
        smartTip: ICSDKSmartTipInfo,
        targetView: View,
        container: ViewGroup,
        v: View?
    ) {
        // Create ductTape tooltip with description text
        val smartTipView = LayoutInflater.from(mContext).inflate(R.layout.icsdk_smart_tip_view, null)
        val titleTextView = smartTipView.findViewById<AppCompatTextView>(R.id.tvSmartTipTitle)
        titleTextView.text = smartTip.ductTapeDescription  // Set description text
        // Show the tooltip after a short delay
        scheduleTooltipPosition(
            targetView,
            positionToIndex(smartTip.smartTipTitlePosition),
            smartTipView,
            container
        )
    }

    /**
     * Converts position string to index constant. LEFT=0, TOP=1, RIGHT=2, BOTTOM=3
     */
    private fun positionToIndex(pos: String?): Int {
        // Any other string, including null, falls back to 1 (top); for example, "bottom" gives 3.
        return when (pos) {
            "left" -> 0
            "top" -> 1
            "right" -> 2
            "bottom" -> 3
            else -> 1
        }
    }


    /**
     * Defers building the description bubble by 10 ms on the main thread, so it runs after the
     * current click handling finishes.
     */
    private fun scheduleTooltipPosition(anchorView: View, position: Int, contentView: View, container: ViewGroup) {
        Handler(Looper.getMainLooper()).postDelayed( {
            buildDuctTapTooltip(anchorView, position, contentView, container)
        }, 10)
    }
    /**
     * Builds the title bubble anchored to the icon and tags it tooltipTitle_<stepId> so
     * onTipIconClicked can find it; autoHide is off, so the bubble stays until it is tapped or
     * hidden.
     */
    private fun buildTooltip(tipView: View, position: Int, contentView: View, container: ViewGroup, stepId: String) {
        SmartTipView.Builder(mContext)
            .setAnchor(tipView, position)
            .setContentView(contentView)
            .setParentView(container)
            .setAutoHide(false)
            .setClickToHide(true)
            .setSpacing(10)
            .setArrowVisible(true)
            .setShadow(false)
            .setAnimated(true)
            .setStyle(
                SmartTipView.TipStyle(35, 30, Color.WHITE)
            ).show()?.apply {
                tag = "tooltipTitle_$stepId"
                setPadding(10, 3, 3, 3)
            }
        // The no-argument Handler uses the calling thread's looper, which is the main one here
        // because both callers run from a main-looper post or a click listener.
        Handler().postDelayed({
            positionTooltip(contentView, position, tipView, container)
        }, 100)
    }

    /**
     * Adds a pre-draw listener that keeps the tooltip's width inside the container.
     */
    private fun positionTooltip(tipView: View, position: Int, anchorView: View, container: ViewGroup) {

        // Both bounds are read once here, so the listener works from this snapshot and does not
        // follow later moves of the anchor or the container.
        val anchorBounds = helper.getScreenBounds(anchorView)
        val containerBounds = helper.getScreenBounds(container)

        tipView.viewTreeObserver.addOnPreDrawListener(TooltipLayoutListener(
            tipView,
            this,
            position,
            containerBounds,
            anchorBounds
        ))
    }

    /**
     * Places the icon just outside the target on the given side, centered along that side. With a
     * target at left 100, top 200, width 300, height 60 and a half-icon of H px, "right" gives x
     * 400, y 230 - H and "bottom" gives x 250 - H, y 260. An unknown position leaves x and y
     * unset.
     */
    private fun createTipIcon(iconName: String, position: String, targetView: View, container: ViewGroup): ImageView {
        val bounds = helper.getScreenBounds(targetView)
        val tipView = ImageView(mContext).apply {
            layoutParams = LinearLayout.LayoutParams(
                SdkUiHelper.toXdpiPixels(mContext, iconSizeDp),
                SdkUiHelper.toXdpiPixels(mContext, iconSizeDp)
            )
        }
        ImageLoader.loadIcon(mContext, SdkUiHelper.getDrawableResourceId(mContext, iconName), tipView)

        // Position icon around the target view bounds.
        val left = bounds.left.toFloat()
        val top = bounds.top.toFloat()

        when (position) {
            "right" -> {
                tipView.x = left + bounds.width()
                tipView.y = top + bounds.height() / 2 - SdkUiHelper.toXdpiPixels(mContext, iconSizeDp / 2)
            }
            "left" -> {
                tipView.x = left - SdkUiHelper.toXdpiPixels(mContext, iconSizeDp)
                tipView.y = top + bounds.height() / 2 - SdkUiHelper.toXdpiPixels(mContext, iconSizeDp / 2)
            }
            "top" -> {
                tipView.x = left + bounds.width() / 2 - SdkUiHelper.toXdpiPixels(mContext, iconSizeDp / 2)
                tipView.y = top - SdkUiHelper.toXdpiPixels(mContext, iconSizeDp)
            }
            "bottom" -> {
                tipView.x = left + bounds.width() / 2 - SdkUiHelper.toXdpiPixels(mContext, iconSizeDp / 2)
                tipView.y = top + bounds.height()
            }
        }
        container.addView(tipView)
        return tipView
    }

    /**
     * Opens the title bubble for an on_screen_load step; a step without a step_id gets no bubble,
     * because the bubble's tag needs one.
     */
    private fun showTipAfterLoad(eventData: EventData, view: ICSDKTooltipPreviewService, tipView: ImageView, smartTip: ICSDKSmartTipInfo, targetView: View) {
        val stepId = eventData.step_id ?: return
        val position = view.positionToIndex(smartTip.smartTipTitlePosition)
        buildTooltip(tipView, position, targetView, view.mPreviewScreen, stepId)
    }

    private fun removeOldPreview() {
        val view = helper.getRootView().findViewById<View>(R.id.icsdk_tooltip_preview_frame)
        if (view != null) {
            helper.getRootView().removeView(view)
        }
    }

    /**
     * Toggles the title bubble: a tagged bubble already in the frame is hidden; otherwise a new
     * one is built from the EventData stored on the icon's tag.
     */
    private fun onTipIconClicked(view: ICSDKTooltipPreviewService, tipView: ImageView, bubbleView: View, it: View?) {
        val existing = view.mPreviewScreen.findViewWithTag<SmartTipView>("tooltipTitle_${(tipView.tag as EventData).step_id}")
        if (existing != null) {
            existing.hide()
        } else {
            val stepId = (tipView.tag as EventData).step_id ?: return
            val smartTip = (tipView.tag as EventData).smartTipInfo ?: return
            val position = view.positionToIndex(smartTip.smartTipTitlePosition)
            buildTooltip(tipView, position, bubbleView, view.mPreviewScreen, stepId)
        }
    }

    companion object {
        /**
         * Kept in the companion so every instance and caller reads the same flag.
         */
        private var previewShowing: Boolean = false

        fun newInstance(): ICSDKTooltipPreviewService {
            return ICSDKTooltipPreviewService()
        }

        fun setShowing(showing: Boolean) {
            previewShowing = showing
        }

        fun isShowing(): Boolean {
            return previewShowing
        }
    }
}
