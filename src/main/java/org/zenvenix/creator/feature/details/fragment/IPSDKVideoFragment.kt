/*
 * Plays one video URL in a fragment using an ExoPlayer instance and reports how long it was
 * watched as an analytics event. onCreateView wires the views and the cloud client, then either
 * starts the player or shows a no-data view, depending on connectivity and on whether setData
 * supplied a URL. setUserVisibleHint opens and closes a viewing span held in startTimeMillis. When
 * the fragment is hidden, or destroyed while visible, reportPlayTime sends that span to the push
 * endpoint. setData must run before onCreateView, because the URL is read only there.
 */
package org.zenvenix.creator.feature.details.fragment

import GarroNia.OPEN_BRACE.AppUtils
import GarroNia.OPEN_BRACE.CloudClient
import GarroNia.OPEN_BRACE.DeviceHelper
import GarroNia.OPEN_BRACE.InsightAnalyticsHelper
import GarroNia.OPEN_BRACE.PlaybackListener
import GarroNia.OPEN_BRACE.PlayerHelper
import GarroNia.OPEN_BRACE.ServerConfig

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.MediaController
import android.widget.ProgressBar
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment

import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.ui.PlayerView

import org.zenvenix.creator.R
import org.zenvenix.creator.restapi.model.InsightAnalyticsPushClientBody
import org.zenvenix.creator.restapi.model.PushClientApiResponse
import org.zenvenix.creator.restapi.model.TourPostTour
import org.zenvenix.creator.util.AppSessionManager
import org.zenvenix.creator.util.CreatorApplication

import rx.SingleSubscriber
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class IPSDKVideoFragment : Fragment(), View.OnClickListener, View.OnTouchListener {
    /**
     * The "no_url" sentinel is what onCreateView compares against to choose the no-data layout;
     * setData replaces it.
     */
    private var videoURL = "no_url"

    private var titleView: TextView? = null
    private var playerView: PlayerView? = null
    var mediaController: MediaController? = null
    private var progressBar: ProgressBar? = null
    private var exitButton: ImageView? = null
    private var noDataView: ConstraintLayout? = null

    private var retryCount = 0
    private var lastState = 0

    /**
     * Start of the open viewing span; zero means no span is open, and reportPlayTime resets it to
     * zero after sending so each span is reported once.
     */
    var startTimeMillis: Long = 0
    var endTimeMillis: Long = 0
    private var sessionManager: AppSessionManager? = null
    private var apiService: CloudClient? = null
    private var hostActivity: Activity? = null
    var analyticsId: String? = null

    private var player: SimpleExoPlayer? = null
    private var tourPost: TourPostTour? = null

    var selectedIndex = -1

    /**
     * Set on the first ready callback; setUserVisibleHint reopens a span only after this is true,
     * so time spent buffering before the first frame is not counted on later visits.
     */
    private var isVideoLoaded = false
    var isVisibleToUser = false

    /**
     * Order matters: the views are switched first, then the player is built or reattached, and
     * only then is the span opened.
     */
    private fun showVideoPlayer(view: View) {
        playerView!!.visibility = View.VISIBLE
        noDataView!!.visibility = View.GONE
        initPlayer()
        startTimeMillis = System.currentTimeMillis()
    }

    private fun showNoData() {
        playerView!!.visibility = View.GONE
        noDataView!!.visibility = View.VISIBLE
    }

    private fun initPlayer() {
        // The player and its media source are built once; later calls only reattach the existing
        // player to the view, so the listener is never registered twice.
        if (player == null) {
            player = PlayerHelper.createPlayer(appContext!!, playerView!!)

            val uri = Uri.parse(videoURL)

            // The callbacks toggle the spinner by playback state; only onReady marks the video as
            // loaded.
            PlayerHelper.buildMediaSource(uri, appContext!!, player!!, object : PlaybackListener {
                override fun onBuffering() {
                    progressBar!!.visibility = View.VISIBLE
                }

                override fun onReady() {
                    progressBar!!.visibility = View.GONE
                    isVideoLoaded = true
                }

                override fun onEnded() {
                    progressBar!!.visibility = View.GONE
                }

                override fun onIdle() {
                    progressBar!!.visibility = View.GONE
                }
            })
        } else {
            playerView!!.player = player
        }
    }

    private fun releasePlayer() {
        if (player != null) {
            // Nulling after release lets a later initPlayer build a fresh player and keeps a
            // second release from touching the freed one.
            player!!.release()
            player = null
        }
    }

    private fun pausePlayer() {
        if (player != null) {
            player!!.playWhenReady = false
            player!!.playbackState
        }
    }

    /**
     * Example: with startTimeMillis 1000 and the clock at 6000, the event carries 1000 and 6000
     * and the start is reset to 0, so an immediate second call sends nothing.
     */
    private fun reportPlayTime() {
        if (tourPost != null) {
            endTimeMillis = System.currentTimeMillis()
            if (startTimeMillis != 0L && endTimeMillis != 0L) {
                sendPlayAnalytics(startTimeMillis, endTimeMillis)
                startTimeMillis = 0
            }
        }
    }

    private fun sendPlayAnalytics(startTime: Long, endTime: Long) {
        // buildEventBody is reached through a nullable instance, so body can be null; it is logged
        // either way but pushed only when non-null.
        val body = InsightAnalyticsHelper.ensureInstance()?.buildEventBody(
            sessionManager,
            hostActivity,
            "video",
            tourPost!!.tour_id.toString(),
            tourPost!!.application_id,
            startTime,
            endTime,
            "mi_showme_play"
        )

        appContext?.let { DeviceHelper.logPayload(it, body) }

        if (body != null) {
            pushAnalytics(body)
        }
    }

    private fun pushAnalytics(body: InsightAnalyticsPushClientBody) {
        val single = apiService!!.pushAnalyticsEvent(
            ServerConfig.getPushUrl(),
            body
        )

        // The request runs on a new thread and its result is delivered on the main thread; the
        // subscriber ignores errors.
        single?.subscribeOn(Schedulers.newThread())
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe(PushResponseSubscriber())
    }

    class PushResponseSubscriber : SingleSubscriber<PushClientApiResponse>() {
        override fun onSuccess(response: PushClientApiResponse?) {
            if (response != null && response.status == "success") {
                val message = response.data!!.message!!
            }
        }

        override fun onError(error: Throwable) {
        }
    }

    /**
     * Stores only the tour and URL; the context argument is not kept.
     */
    fun setData(context: Context?, tour: TourPostTour?, videoURL: String) {
        tourPost = tour
        this.videoURL = videoURL
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.ipsdk_fragment_video_sample, container, false)

        // appContext lives in the companion object, so it is shared by every instance and
        // overwritten by each onCreateView.
        appContext = activity?.applicationContext
        hostActivity = activity
        sessionManager = AppSessionManager(activity)
        apiService = CreatorApplication.getCloudClient()

        playerView = view.findViewById(R.id.videoFullScreenPlayer)

        view.findViewById<View>(R.id.exo_prev).visibility = View.GONE
        view.findViewById<View>(R.id.exo_next).visibility = View.GONE

        noDataView = view.findViewById(R.id.view_no_data)

        progressBar = view.findViewById(R.id.spinnerVideoDetails)

        exitButton = view.findViewById(R.id.imageViewExit)

        exitButton?.setOnClickListener {
        }

        // Three outcomes: online with no URL shows the no-data view without building a player;
        // online with a URL starts playback; offline shows the no-data view and hides the spinner.
        if (AppUtils.isInternetConnected(appContext)) {
            if (videoURL == "no_url") {
                progressBar?.visibility = View.GONE
                noDataView?.visibility = View.VISIBLE
                playerView?.visibility = View.VISIBLE
            } else {
                showVideoPlayer(view)
            }
        } else {
            showNoData()
            progressBar?.visibility = View.GONE
        }

        return view
    }

    override fun onPause() {
        super.onPause()
        pausePlayback()
    }

    override fun onClick(v: View) {

    }

    override fun onTouch(v: View, event: MotionEvent): Boolean {
        return true
    }

    override fun onDestroy() {
        super.onDestroy()
        // A span is reported on destroy only while visible, since hiding already reported it; the
        // player is released afterwards in every case.
        if (isVisibleToUser) {
            reportPlayTime()
        }
        releasePlayer()
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // Hiding pauses playback and then closes the span; showing reopens it only once the video
        // has loaded.
        if (isVisibleToUser) {
            this.isVisibleToUser = true

            if (isVideoLoaded) {
                startTimeMillis = System.currentTimeMillis()
            }
        } else {
            this.isVisibleToUser = false

            pausePlayback()
            reportPlayTime()
        }
    }

    /**
     * Clearing playWhenReady pauses without releasing, so the same player can resume when
     * initPlayer reattaches it.
     */
    fun pausePlayback() {
        if (player != null) {
            player!!.playWhenReady = false
            player!!.playbackState
        }
    }

    companion object {
        var appContext: Context? = null

        fun newInstance(): IPSDKVideoFragment {
            return IPSDKVideoFragment()
        }
    }
}
