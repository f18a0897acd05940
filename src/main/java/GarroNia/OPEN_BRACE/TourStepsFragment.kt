/*
 * Shows a tour's steps as swipeable pages in a ViewPager, with a step title, an "n/total" counter,
 * back and next arrows and an optional toolbar. The step list, CDN signature, starting position
 * and toolbar title live in the companion, so they are shared by every instance and must be set by
 * newInstance before onCreateView runs. Page-change callbacks keep currentPosition, the counter
 * and the arrow visibility in step. Visibility changes start or stop step audio and pause the
 * current page. The time between becoming visible and being hidden or destroyed is sent as an
 * analytics event.
 */
package GarroNia.OPEN_BRACE

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager

import org.zenvenix.creator.R
import org.zenvenix.creator.feature.details.fragment.IPSDKVideoFragment
import org.zenvenix.creator.restapi.model.InsightAnalyticsPushClientBody
import org.zenvenix.creator.restapi.model.PushClientApiResponse
import org.zenvenix.creator.restapi.model.TourSteps
import org.zenvenix.creator.util.AppSessionManager
import org.zenvenix.creator.util.CreatorApplication

import rx.Single
import rx.SingleSubscriber
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class TourStepsFragment() : BaseFragment() {


    // Views
    private var stepTitleView: AppCompatTextView? = null
    private var stepCountView: AppCompatTextView? = null
    private var backButton: AppCompatImageView? = null
    private var nextButton: AppCompatImageView? = null


    private var sessionManager: AppSessionManager? = null
    private var insightApi: CloudClient? = null

    private var context: Context? = null
    /**
     * Wall-clock milliseconds; zero in startTime means the fragment has never become visible, so
     * no view time is reported.
     */
    var startTime: Long = 0L
    var endTime: Long = 0L

    private var activity: Activity? = null

    /**
     * True while the fragment is visible to the user; onDestroy uses it to decide whether a
     * view-time report is still owed.
     */
    var visible = false
    private var audioPlayer: AudioPlayer? = null

    private var viewPager: ViewPager? = null
    private var toolbar: Toolbar? = null
    var slideAdapter: TourStepsPagerAdapter? = null


    /**
     * Companion fields outlive any single fragment, so a later newInstance call overwrites the
     * values every existing instance reads.
     */
    companion object {
        private var tourSteps: List<TourSteps>? = null
        private var cdnSignature: String? = null
        private var sessionId: String? = null
        private var currentPosition = 0
        private var toolbarTitle: String? = null

        fun newInstance(
            tourSteps: List<TourSteps>?,
            cdnSignature: String?,
            pos: Int,
            navHeaderTitle: String?
        ): TourStepsFragment {
            // The Companion prefix is needed because the parameters shadow the fields of the same
            // name.
            Companion.tourSteps = tourSteps
            Companion.cdnSignature = cdnSignature
            currentPosition = pos
            toolbarTitle = navHeaderTitle
            return TourStepsFragment()
        }

        fun newInstanceWithTitle(title: String?): TourStepsFragment {
            // Sets only sessionId; the step list, signature, position and toolbar title keep
            // whatever the last newInstance call stored.
            sessionId = title
            return TourStepsFragment()
        }

    }




    private fun setupToolbar() {
        // A null or empty title hides the toolbar, and the same test in onCreateView decides
        // whether audio starts at once.
        if (toolbarTitle?.isNotEmpty() == true) toolbar!!.visibility =
            View.VISIBLE else toolbar!!.visibility = View.GONE
        toolbar!!.navigationIcon = resources.getDrawable(R.drawable.ipsdk_ic_back_arrow)
        val toolbarTitleView = toolbar!!
            .findViewById<AppCompatTextView>(R.id.tv_toolbar_title)
        toolbarTitleView.text = toolbarTitle
        toolbar!!.setNavigationOnClickListener { navigateBack() }
    }

    private fun navigateBack() {
        requireActivity().supportFragmentManager.popBackStackImmediate()
    }

    private fun reportViewTime(startTime: Long, endTime: Long) {

        // The event always uses the first step's tour and application ids, so it needs a non-empty
        // step list.
        val insightApiHelper = InsightAnalyticsHelper.ensureInstance()
        val analyticsBody: InsightAnalyticsPushClientBody? =
            insightApiHelper?.buildEventBody(
                sessionManager,
                activity,
                "ppt",
                tourSteps!![0].tour_id, tourSteps!![0].application_id,
                startTime,
                endTime,
                "mi_showme_play"
            )

        // The payload is logged whenever a context exists, but it is posted only when the helper
        // built a body.
        context?.let { DeviceHelper.logPayload(it, analyticsBody) }
        analyticsBody?.let { postInsight(it) }
    }

    private fun postInsight(body: InsightAnalyticsPushClientBody) {
        val call: Single<PushClientApiResponse>? =
            insightApi!!.pushAnalyticsEvent(ServerConfig.getPushUrl(), body)
        // The request runs on a new background thread and its result is delivered on the main
        // thread.
        call?.subscribeOn(Schedulers.newThread())
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribe(PushResponseSubscriber())
    }

    private class PushResponseSubscriber : SingleSubscriber<PushClientApiResponse>() {
        override fun onSuccess(value: PushClientApiResponse?) {
            if (value != null && value.status == "success" && SdkUiHelper.debugLogging) {
                value.data!!.message!!
            }
        }
        override fun onError(e: Throwable) {

        }
    }



    private fun readScreenUrl(position: Int) {
        if (tourSteps != null && tourSteps!!.size > 0) {
            val step: TourSteps = tourSteps!![position]
            val screenUrl = step.screen_url
        }

    }


    private fun updateStepInfo(position: Int) {
        // Counter text is 1-based. For position 2 of 5 steps it reads "3/5". It is refreshed only
        // when the step has a title.
        if (tourSteps != null && tourSteps!!.size > 0) {
            val step: TourSteps = tourSteps!![position]
            if (step.step_title != null) {
                stepTitleView!!.text = step.step_title
                stepCountView!!.text = (position + 1).toString() + "/" + tourSteps!!.size
            }
        }
    }

    private fun bindClickListeners() {
        // Both arrows move the pager rather than currentPosition directly; the page-change
        // listener then updates currentPosition and the arrows.
        backButton!!.setOnClickListener {
            if (currentPosition > 0) {
                viewPager!!.currentItem = currentPosition - 1
            }
        }
        nextButton!!.setOnClickListener {
            // This check passes for every page index; on the last page the next arrow is hidden by
            // updateNavigation instead.
            if (currentPosition > -1) {
                viewPager!!.currentItem = currentPosition + 1
            }
        }
    }

    private fun updateNavigation() {
        // With 4 steps, position 0 hides back, position 3 hides next, and positions 1 and 2 show
        // both.
        backButton!!.visibility =
            if (currentPosition == 0) View.GONE else View.VISIBLE
        nextButton!!.visibility =
            if (currentPosition == tourSteps!!.size - 1) View.GONE else View.VISIBLE

    }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val inflatedView: View = inflater.inflate(
            R.layout.ipsdk_fragment_slideshow_sample,
            container,
            false
        )
        // context and activity both hold the host activity, which is captured here and used later
        // for analytics and audio.
        val hostActivity = getActivity()
        context = hostActivity
        activity = hostActivity
        sessionManager = AppSessionManager(hostActivity)
        insightApi = CreatorApplication.getCloudClient()
        viewPager = inflatedView.findViewById(R.id.imageViewPager)

        stepTitleView = inflatedView.findViewById(R.id.step_title)
        toolbar = inflatedView.findViewById(R.id.toolbar)
        val tourStepRecyclerView: RecyclerView =
            inflatedView.findViewById(R.id.horizontal_recycler_view)
        stepCountView = inflatedView.findViewById(R.id.step_current_count)
        backButton = inflatedView.findViewById(R.id.iv_stepDetail_backPage)
        nextButton = inflatedView.findViewById(R.id.iv_stepDetail_NextPage)
        // Needs tourSteps and cdnSignature set by newInstance, otherwise the non-null assertions
        // throw when the view is created.
        slideAdapter = TourStepsPagerAdapter(
            childFragmentManager, requireActivity(),
            tourSteps!!, cdnSignature!!
        )

        // The offscreen limit equals the step count, so every step page stays alive next to the
        // current one.
        viewPager?.offscreenPageLimit = tourSteps!!.size
        viewPager?.adapter = slideAdapter
        setupToolbar()
        // The labels show step 0 first. setCurrentItem then moves to the stored position, and the
        // page listener refreshes the labels.
        updateStepInfo(0)
        bindClickListeners()
        readScreenUrl(0)
        viewPager?.setCurrentItem(currentPosition)

        audioPlayer = AudioPlayer.getOrCreateInstance(context)
        // Audio starts immediately only when a toolbar title was given; otherwise it waits for
        // setUserVisibleHint.
        if(toolbarTitle?.isNotEmpty() == true ) {
            playCurrentAudio()
        }

        viewPager?.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {

                // Scroll callbacks fire many times while dragging, so the counter and
                // currentPosition follow the page being scrolled before it settles.
                updateStepInfo(position)
                readScreenUrl(position)
                currentPosition = position

                updateNavigation()
            }

            override fun onPageSelected(position: Int) {
                // Final position once a page is selected, which also covers programmatic moves
                // from the arrow buttons.
                currentPosition = position
                updateNavigation()
            }

            override fun onPageScrollStateChanged(state: Int) {

            }
        })

        // The strip under the pager gets a horizontal, non-reversed layout.
        tourStepRecyclerView.setLayoutManager(
            LinearLayoutManager(
                getActivity(),
                LinearLayoutManager.HORIZONTAL,
                false
            )
        )
        return inflatedView
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // Reset first so that visible is true only on the visible branch.
        visible = false
        if (isVisibleToUser) {
            visible = true
            // Marks the start of a viewing span, which stopTimer closes and reports.
            startTime = System.currentTimeMillis()
            playCurrentAudio()
        } else {
            audioPlayer?.stop()
            if (slideAdapter != null && viewPager != null && tourSteps!!.size > 0) {
                // instantiateItem is asked for the current page so it can be paused according to
                // its type: video pages pause playback and image pages receive onPause.
                val adapter = viewPager!!.adapter!!
                val page: Fragment? =
                    adapter.instantiateItem(viewPager!!, viewPager!!.currentItem) as Fragment?
                if (page is IPSDKVideoFragment) {
                    page.pausePlayback()
                } else if (page is ImageSlideshowFragment) {
                    page.onPause()
                }
            }
            visible = false
            stopTimer()
        }
    }

    private fun stopTimer() {
        endTime = System.currentTimeMillis()
        // Skips reporting when the fragment never became visible. For example, start 1000 and end
        // 6000 report a 5000 ms span.
        if (startTime != 0L && endTime != 0L) {
            reportViewTime(startTime, endTime)
        }
    }


    fun playCurrentAudio() {
        if (slideAdapter != null && viewPager != null && tourSteps!!.size > 0) {
            val page: Fragment? = viewPager!!.adapter!!
                .instantiateItem(viewPager!!, viewPager!!.currentItem) as Fragment?
            if (page is ImageSlideshowFragment && audioPlayer != null && viewPager != null && tourSteps?.isNotEmpty() == true) {
                // The audio URL is the step's audio path followed directly by the CDN signature
                // string. Only image pages play step audio.
                audioPlayer!!.play(tourSteps!![viewPager!!.currentItem].step_audio + cdnSignature)
            }
        }
    }


    override fun onDestroy() {
        super.onDestroy()
        audioPlayer?.stop()
        // Reports only a span that is still open; a hide before destroy already reported through
        // stopTimer.
        if (visible) {
            stopTimer()
        }
    }


    //<editor-fold desc="Cache Management">
    private val viewCache = mutableMapOf<Int, View>()

    override fun clearViewCache() {
        viewCache.clear()
    }

    /**
     * Returns null before the view exists or when the id is not in the layout, and it caches only
     * views that were found.
     */
    override fun findCachedView(viewId: Int): View? {
        // Return the view if it's already in the cache
        var cachedView = viewCache[viewId]
        if (cachedView == null) {
            // Find the view if it's not in the cache yet
            cachedView = view?.findViewById(viewId)
            if (cachedView != null) {
                // Add the view to the cache if it's found
                viewCache.put(viewId, cachedView)
            }
        }
        return cachedView
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Cached views belong to the destroyed hierarchy, so they are dropped to avoid returning
        // stale views for a new one.
        clearViewCache()
    }
    //</editor-fold>




}
