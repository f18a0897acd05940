/*
 * Runs as a started service that records the current activity's decor view as its ViewHost, and
 * offers step-analytics logging and a timed auto-advance for played guides. A static flag mirrors
 * the lifecycle: true from onCreate until onDestroy. A start carrying STOP_SERVICE_CODE stops the
 * service instead.
 */
package org.zenvenix.creator.feature

import android.app.Activity
import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.view.View
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import org.zenvenix.creator.accessibilityService.EventData
import org.zenvenix.creator.restapi.model.InsightAnalyticsStepsDetail
import org.zenvenix.creator.restapi.model.PushClientApiResponse
import org.zenvenix.creator.util.AppSessionManager
import org.zenvenix.creator.util.CreatorApplication
import GarroNia.OPEN_BRACE.Constants
import GarroNia.OPEN_BRACE.InsightAnalyticsHelper
import GarroNia.OPEN_BRACE.PushClientListener

class IPSDKPlayerService : Service() {

    /**
     * Pairs a root view with the activity it came from.
     */
    class ViewHost(val rootView: View, val currentActivity: Activity?)

    /**
     * Null until a start finds a current activity. A start with no current activity keeps the
     * previous host, and onDestroy clears it.
     */
    var viewHost: ViewHost? = null

    companion object {
        private var running = false

        fun isRunning(): Boolean = running
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        running = true
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.getIntExtra(Constants.stopServiceAction, 0) == Constants.STOP_SERVICE_CODE) {
            stopSelf()
            return START_NOT_STICKY
        }
        val activity = CreatorApplication.currentActivity
        if (activity != null) {
            viewHost = ViewHost(activity.window.decorView, activity)
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        running = false
        viewHost = null
        super.onDestroy()
    }

    /**
     * Sends one analytics step whose start and end times are both now. If no helper instance or
     * body is available, nothing is sent, and both server outcomes are ignored.
     */
    fun logStepAnalytics(data: EventData) {
        val manager = AppSessionManager(this)
        val time = System.currentTimeMillis()
        val steps = arrayListOf(InsightAnalyticsStepsDetail(data.index, data.step_id, data.stepTitle, time, time))
        val body = InsightAnalyticsHelper.ensureInstance()?.buildStepsBody(
            manager.user, manager.appClientId, manager.appClientSecret, this, steps,
            data.tour_id, data.application_id, time, time, 0, Constants.MI_GUIDE_PLAY, null
        ) ?: return
        val repository = InsightAnalyticsForGuidePlayRepository(this)
        repository.setResponseInterface(object : PushClientListener {
            override fun onPushClientSuccess(response: PushClientApiResponse?) {}
            override fun onError(message: String?) {}
        })
        repository.pushAnalytics(body)
    }

    /**
     * Delay is in seconds, so 3 clicks the button 3000 ms later via the image view's handler. Zero
     * or a negative value disables it, and the post is never cancelled here.
     */
    fun startAutoAdvanceFor(delay: Int, imageView: AppCompatImageView, button: AppCompatButton) {
        if (delay <= 0) return
        imageView.postDelayed({ button.performClick() }, delay * 1000L)
    }
}
