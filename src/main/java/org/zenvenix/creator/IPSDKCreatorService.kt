/*
 * Runs as a started foreground service that lays a touch-capturing overlay over the host's current
 * activity so a tour step can be tied to an on-screen element. Each start takes tour and step
 * context from the intent extras, posts the foreground notification and shows the overlay again.
 * When a finger lifts on the overlay, the view under it is hit-tested and described as EventData.
 * A screenshot is then saved without the overlay, and IPSDKHomeDialogActivity is opened to edit
 * the step. A static instance is set in onCreate and cleared in onDestroy, so other code can tell
 * whether the service is running and reach it.
 */
package org.zenvenix.creator

import android.app.Activity
import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import GarroNia.OPEN_BRACE.Constants
import GarroNia.OPEN_BRACE.SdkUiHelper
import GarroNia.OPEN_BRACE.TourNavigator
import GarroNia.OPEN_BRACE.ViewFinder
import org.zenvenix.creator.accessibilityService.EventData
import org.zenvenix.creator.accessibilityService.ViewParentData
import org.zenvenix.creator.feature.home.view.IPSDKHomeDialogActivity
import org.zenvenix.creator.restapi.model.TourSteps
import org.zenvenix.creator.util.AppSessionManager

class IPSDKCreatorService : Service() {

    private val helper = ViewFinder()
    /**
     * The overlay currently attached, or null when none is; hideOverlay uses it to find and detach
     * the view.
     */
    private var overlay: View? = null
    /**
     * Every start with a non-null intent overwrites this and the next four fields, and a missing
     * extra leaves the field null.
     */
    private var tourId: String? = null
    private var tourTitle: String? = null
    private var stepType: String? = null
    private var stepOrder: String? = null
    private var stepData: TourSteps? = null

    companion object {
        /**
         * Static reference that is non-null only between onCreate and onDestroy.
         */
        private var instance: IPSDKCreatorService? = null

        fun isServiceRunning(): Boolean = instance != null

        fun getInstanceOrNull(): IPSDKCreatorService? = instance
    }

    /**
     * Started-only service, so binding is refused.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        instance = this
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent skips this check, and a missing extra reads as 0, so only an explicit
        // STOP_SERVICE_CODE stops the service.
        if (intent?.getIntExtra(Constants.stopServiceAction, 0) == Constants.STOP_SERVICE_CODE) {
            stopSelf()
            return START_NOT_STICKY
        }
        if (intent != null) {
            tourId = intent.getStringExtra("tour_id")
            tourTitle = intent.getStringExtra("tour_title")
            stepType = intent.getStringExtra("step_type")
            stepOrder = intent.getStringExtra("step_order")
            stepData = intent.getSerializableExtra("step_data") as TourSteps?
        }
        // Built so that, when delivered back to onStartCommand, it takes the stop branch above; it
        // is handed to the notification helper.
        val stopIntent = Intent(this, IPSDKCreatorService::class.java)
        stopIntent.putExtra(Constants.stopServiceAction, Constants.STOP_SERVICE_CODE)
        helper.startForegroundNotification(this, stopIntent, "ipsdk_creator_service", "Creator")
        // Runs on every start, not only the first, so the overlay is rebuilt for whichever
        // activity is current.
        showOverlay()
        return START_NOT_STICKY
    }

    /** Puts the recording overlay on the host's current activity. */
    fun showOverlay() {
        // With no current activity nothing is shown, and the overlay is never laid over
        // IPSDKHomeDialogActivity.
        val activity = helper.getCurrentActivity() ?: return
        if (activity is IPSDKHomeDialogActivity) return
        // Detaches any earlier overlay first, so repeated calls never stack two overlays.
        hideOverlay()
        val view = helper.inflateMessageStepView(activity) ?: return
        // Close opens the step list and then stops the service; onDestroy removes the overlay.
        view.findViewById<View>(R.id.bt_creatorOverlay_close).setOnClickListener {
            TourNavigator.launchStepList(activity, tourId ?: "", tourTitle ?: "")
            TourNavigator.stopCreatorService(activity)
        }
        // Returning true consumes every touch, so views underneath get none; only ACTION_UP starts
        // a capture.
        view.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_UP) onElementTouched(activity, event)
            true
        }
        helper.getRootView().addView(view)
        overlay = view
    }

    /**
     * Does nothing when no overlay is attached or it has no ViewGroup parent, and always clears
     * the field.
     */
    fun hideOverlay() {
        overlay?.let { (it.parent as? ViewGroup)?.removeView(it) }
        overlay = null
    }

    /**
     * Hit-tests the root view at the touch point and uses the first view found; if none is found
     * the overlay stays and nothing happens.
     */
    private fun onElementTouched(activity: Activity, event: MotionEvent) {
        val touchedView = ArrayList<View>()
        helper.findTouchedView(event, touchedView, helper.getRootView(), ArrayList())
        val view = touchedView.firstOrNull() ?: return
        val eventData = buildEventData(activity, view)
        // The screenshot the editors show, taken without the overlay
        overlay?.visibility = View.GONE
        SdkUiHelper.saveBitmapToCache(activity, helper.captureViewBitmap(activity.window.decorView))
        // After capture the overlay is detached, and it is not shown again until showOverlay runs
        // on a later start.
        hideOverlay()
        // Carries tour context and the element description to the editor; step_data is present
        // only when the start intent supplied one. SINGLE_TOP reuses the dialog activity if it is
        // already on top.
        val intent = Intent(activity, IPSDKHomeDialogActivity::class.java).apply {
            putExtra("navigation_type", "navigate_to_edit_step")
            putExtra("step_type", stepType)
            putExtra("tour_id", tourId)
            putExtra("tour_title", tourTitle)
            putExtra("event_data", eventData)
            stepData?.let { putExtra("step_data", it) }
            flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        activity.startActivity(intent)
    }

    /**
     * Describes the touched view by its texts, resource id, class, parent, screen bounds and host
     * activity, tagged with tour, application and step order.
     */
    private fun buildEventData(activity: Activity, view: View): EventData {
        val data = EventData()
        data.textList = ArrayList()
        // For a ViewGroup, texts are gathered from its subtree; otherwise from the view alone. The
        // first text, or null, becomes the main text.
        if (view is ViewGroup) helper.collectTexts(view, data.textList) else helper.collectTextFromView(view, data.textList)
        data.text = data.textList.firstOrNull()
        // getResourceEntryName throws for ids with no resource entry, such as those from
        // View.generateViewId, so the decimal id is stored instead.
        if (view.id != View.NO_ID) {
            data.resourceId = try {
                view.resources.getResourceEntryName(view.id)
            } catch (e: Exception) {
                view.id.toString()
            }
        }
        data.viewClassName = view.javaClass.name
        (view.parent as? View)?.let { parent ->
            data.viewParentClassName = parent.javaClass.name
            data.viewParentId = parent.id.toString()
            val parentBounds = helper.getScreenBounds(parent)
            data.nearestParentRect = ViewParentData().apply {
                left = parentBounds.left
                top = parentBounds.top
                right = parentBounds.right
                bottom = parentBounds.bottom
            }
        }
        data.packageName = activity.packageName
        data.content_desc = view.contentDescription?.toString()
        val bounds = helper.getScreenBounds(view)
        data.Left = bounds.left
        data.top = bounds.top
        data.right = bounds.right
        data.bottom = bounds.bottom
        data.activityTitle = activity.title?.toString()
        data.activityClassName = activity.javaClass.name
        data.tour_id = tourId
        // The application id comes from the session; the step order is the one given at start.
        data.application_id = AppSessionManager(activity).applicationId
        data.step_order = stepOrder
        return data
    }

    /**
     * Removes the overlay and clears the static instance before the base teardown;
     * stopForeground(true) also removes the notification.
     */
    override fun onDestroy() {
        hideOverlay()
        instance = null
        stopForeground(true)
        super.onDestroy()
    }
}
