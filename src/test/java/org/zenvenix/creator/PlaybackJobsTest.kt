/*
 * Drives the guide detail screen against the stub store: how its pages are set up, the offline
 * retry, video playback, the step slideshow with narration, and the play insights pushed to the
 * analytics endpoint. host() starts the host and waits until the analytics client secret is saved,
 * because insights are signed with it; detail() then launches the detail activity from an intent
 * and waits for the outer pager's adapter. The other helpers reach into the fragment in
 * R.id.container for the pager and tabs, and into the pager adapter for each page. Before each
 * test the media player shadow gets a media info provider so narration players have a duration;
 * one test overrides it.
 */
package org.zenvenix.creator

import GarroNia.OPEN_BRACE.AudioPlayer
import GarroNia.OPEN_BRACE.ImageSlideshowFragment
import GarroNia.OPEN_BRACE.TourStepsFragment
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.media.MediaPlayer
import android.net.ConnectivityManager
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import apistub.Store
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.material.tabs.TabLayout
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import org.zenvenix.creator.TestHost.startHost
import org.zenvenix.creator.TestHost.store
import org.zenvenix.creator.TestHost.waitUntil
import org.zenvenix.creator.feature.details.activity.IPSDKGuideDetailActivity
import org.zenvenix.creator.feature.details.fragment.IPSDKVideoFragment
import org.zenvenix.creator.util.AppSessionManager
import java.security.MessageDigest

@RunWith(RobolectricTestRunner::class)
class PlaybackJobsTest {
    @After
    fun closeWindows() = TestHost.closeWindows()


    @Before
    fun narrationPlays() = ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60_000, 0) }

    /** The host app, signed in by its keys with its analytics client registered. */
    private fun host(): Activity {
        val host = startHost()
        // Without the saved client secret, no insight could be signed, and the play-insight waits
        // below would never finish.
        waitUntil("the analytics client") { AppSessionManager(host).appClientSecret != null }
        return host
    }

    /** The seed's video clip becomes the guide's third step (the guide then has a video); its image steps get narration. */
    private fun addVideoStep() = synchronized(store) {
        store.steps["9"] = Store.Step().apply {
            step_id = "9"; tour_id = Store.TOUR_ID.toString(); step_order = 3; step_type = "video"
            step_title = "Watch it"; step_video = Store.VIDEO_FILE_ID.toString()
        }
        // Narration URLs on the stub server; the player's data source is expected to be this URL
        // with the user's CDN signature appended.
        store.steps["1"]!!.step_audio = store.baseUrl + "audio/1.mp3"
        store.steps["2"]!!.step_audio = store.baseUrl + "audio/2.mp3"
    }

    /** The guide's detail, started by its intent (tour_id, tour_title): nothing in the SDK starts it. */
    private fun detail(host: Activity, tourId: Int, title: String, loads: Boolean = true): IPSDKGuideDetailActivity {
        val intent = Intent(host, IPSDKGuideDetailActivity::class.java)
            .putExtra("tour_id", tourId.toString()).putExtra("tour_title", title)
        // setup() runs the activity through create, start and resume, so its fragment and views
        // exist on return.
        val detail = Robolectric.buildActivity(IPSDKGuideDetailActivity::class.java, intent).setup().get()
        // With loads = false the test returns before any pages, so offline and missing-guide
        // screens can be inspected.
        if (loads) waitUntil("the guide's pages") { pager(detail).adapter != null }
        return detail
    }

    /**
     * The !! throws when no fragment is in R.id.container, failing the test at the first helper
     * that needs it.
     */
    private fun showMe(d: IPSDKGuideDetailActivity) = d.supportFragmentManager.findFragmentById(R.id.container)!!
    private fun pager(d: IPSDKGuideDetailActivity) = showMe(d).requireView().findViewById<ViewPager>(R.id.masterViewPager)
    private fun tabs(d: IPSDKGuideDetailActivity) = showMe(d).requireView().findViewById<TabLayout>(R.id.tab_layout)
    private fun page(pager: ViewPager, i: Int): Fragment = (pager.adapter as FragmentPagerAdapter).getItem(i)
    private fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()
    /**
     * Reads the data source set on the SDK's shared narration player; the !! needs a player to
     * have been created.
     */
    private fun narration() = shadowOf(AudioPlayer.player!!).dataSource

    private fun touch(v: View) {
        // A down at time 0 and an up at time 10 at one point form a tap, which the tab's click
        // handling receives.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        v.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 1f, 1f, 0))
        // Idling the main looper runs the posted click and page-change work before the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Draws a frame: the pager's scroll moves on (and reports its pages) while frames are drawn. */
    private fun frameShows(v: View, what: () -> Boolean): Boolean {
        v.rootView.draw(Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)))
        return what()
    }

    /** The guide-play insights the push URL received (video play time, slideshow view time). */
    private fun plays(): List<JsonObject> =
        synchronized(store) { store.analyticsEvents.filter { it["event_type"].asString == "mi_showme_play" } }

    @Test
    fun openGuideDetailInTheChosenLanguageAndOnlyPublishedGuidesOpenTheirVideoTab() {
        val host = host()
        // Saved before the detail opens, so the guide request carries language=fr-FR.
        AppSessionManager(host).saveSelectedLanguage("fr-FR")
        val detail = detail(host, Store.TOUR_ID, "Welcome tour")
        val query = store.lastRequest("/v3/tour")!!.query
        assertTrue(query, query.contains("tour_id=1") && query.contains("language=fr-FR"))
        assertEquals("Welcome tour", detail.supportActionBar!!.title)
        val pager = pager(detail)
        // Two pages: the video page and the steps slideshow.
        assertEquals(2, pager.adapter!!.count)
        assertTrue(page(pager, 0) is IPSDKVideoFragment && page(pager, 1) is TourStepsFragment)
        // no video: the slideshow tab is open, the video tab says there is none
        assertEquals(1, pager.currentItem)
        assertEquals(host.getString(R.string.slidshow), text(tabs(detail).getTabAt(1)!!.customView!!, R.id.tab_name))
        assertEquals(View.VISIBLE, page(pager, 0).requireView().findViewById<View>(R.id.view_no_data).visibility)
        // A TabLayout's first child is its strip of tab views, so this taps the first tab, the
        // video tab.
        touch((tabs(detail).getChildAt(0) as ViewGroup).getChildAt(0))
        assertEquals(0, pager.currentItem)
        assertEquals(2, (tabs(detail).getTabAt(1)!!.customView as ViewGroup).childCount)

        // an unpublished guide's video tab takes no touches
        val locked = detail(host, Store.LOCKED_TOUR_ID, "Save tip")
        assertEquals(1, pager(locked).currentItem)
        touch((tabs(locked).getChildAt(0) as ViewGroup).getChildAt(0))
        assertEquals(1, pager(locked).currentItem)
    }

    @Test
    fun withoutInternetTheDetailOffersARetryThatLoadsTheGuide() {
        val host = host()
        val network = shadowOf(host.getSystemService(ConnectivityManager::class.java))
        // Kept so the connection can be restored before the retry.
        val online = host.getSystemService(ConnectivityManager::class.java).activeNetworkInfo
        // With no active network the detail shows its no-internet view and sends no guide request.
        network.setActiveNetworkInfo(null)
        val detail = detail(host, Store.TOUR_ID, "Welcome tour", loads = false)
        val view = showMe(detail).requireView()
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.view_no_internet).visibility)
        assertEquals(View.GONE, tabs(detail).visibility)
        assertNull(store.lastRequest("/v3/tour"))

        // The network is restored first, so the retry's connectivity check passes and the guide
        // loads.
        network.setActiveNetworkInfo(online)
        view.findViewById<View>(R.id.bt_no_internet_retry).performClick()
        waitUntil("the guide's pages") { pager(detail).adapter != null }
        assertEquals(View.GONE, view.findViewById<View>(R.id.view_no_internet).visibility)
        assertEquals(2, pager(detail).adapter!!.count)

        // a guide the server no longer has offers the retry too
        val gone = showMe(detail(host, 99, "Gone", loads = false)).requireView()
        waitUntil("the retry") { gone.findViewById<View>(R.id.view_no_internet).visibility == View.VISIBLE }
        assertEquals(View.GONE, gone.findViewById<View>(R.id.spinnerVideoDetails).visibility)
    }

    @Test
    fun watchTheGuideVideoAndItsPlayInsightReachesThePushUrlSignedWithTheClientSecret() {
        val host = host()
        // Added before the detail opens, so the guide has a video and the pager starts on the
        // video page.
        addVideoStep()
        val detail = detail(host, Store.TOUR_ID, "Welcome tour")
        val pager = pager(detail)
        assertEquals(0, pager.currentItem)
        val video = page(pager, 0).requireView()
        val playerView = video.findViewById<PlayerView>(R.id.videoFullScreenPlayer)
        // The spinner and no-data views are checked only after the player is ready, when loading
        // has finished.
        waitUntil("the video") { playerView.player?.playbackState == Player.STATE_READY }
        assertEquals(View.GONE, video.findViewById<View>(R.id.spinnerVideoDetails).visibility)
        assertEquals(View.GONE, video.findViewById<View>(R.id.view_no_data).visibility)
        playerView.player!!.playWhenReady = true

        // leaving the video tab pauses it and reports its play time
        tabs(detail).getTabAt(1)!!.select()
        waitUntil("the play insight") { plays().size == 1 }
        assertFalse(playerView.player!!.playWhenReady)
        val event = plays().last()
        assertEquals("video", event["miscellaneous"].asJsonObject["type"].asString)
        assertEquals("1", event["miscellaneous"].asJsonObject["guide_id"].asString)
        // The fragment keeps a context that is not an Activity, so the detail activity is not held
        // after it closes.
        assertFalse(IPSDKVideoFragment.appContext is Activity)

        // coming back and leaving again reports only the time since coming back
        tabs(detail).getTabAt(0)!!.select()
        tabs(detail).getTabAt(1)!!.select()
        fun videoPlays() = plays().map { it["miscellaneous"].asJsonObject }.filter { it["type"].asString == "video" }
        waitUntil("the second play insight") { videoPlays().size == 2 }
        // The second interval starts no earlier than the first ended: only the time since coming
        // back is reported.
        assertTrue(videoPlays()[1]["event_start_time"].asLong >= videoPlays()[0]["event_end_time"].asLong)

        val body = JsonParser.parseString(store.lastRequest("/insights/v1/push")!!.body).asJsonObject
        // The store keeps each registered client's secret by its id, so the test can recompute the
        // signature from it.
        val secret = synchronized(store) { store.analyticsClients[body["app_client_id"].asString] }
        // Signature = hex SHA-256 of (hex SHA-256 of the payload's JSON text, then the secret
        // appended); the check needs Gson to write the payload the same way as the sent body.
        assertEquals(sha256(sha256(Gson().toJson(body["payload"])) + secret), body["signature"].asString)
    }

    @Test
    fun stepThroughTheGuideStepsWithNarrationAndReportTheirViewTime() {
        val host = host()
        addVideoStep()
        // the narration is still loading when the author moves on
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60_000, 600_000) }
        val players = ArrayList<MediaPlayer>()
        // Records every MediaPlayer the SDK creates, so the test can check what happened to the
        // ones it left.
        ShadowMediaPlayer.setCreateListener { mp, _ -> players += mp }
        val detail = detail(host, Store.TOUR_ID, "Welcome tour")
        // Leaving the video page, where the guide opened, sends the first play insight before the
        // slideshow is checked.
        tabs(detail).getTabAt(1)!!.select()
        waitUntil("the play insight") { plays().size == 1 }
        val steps = page(pager(detail), 1).requireView()
        val stepPager = steps.findViewById<ViewPager>(R.id.imageViewPager)
        // Three steps: the two image steps and the video step added above, the last shown by a
        // video fragment.
        assertEquals(3, stepPager.adapter!!.count)
        assertTrue(page(stepPager, 0) is ImageSlideshowFragment && page(stepPager, 2) is IPSDKVideoFragment)
        assertEquals("Open the menu", text(steps, R.id.step_title))
        assertEquals("1/3", text(steps, R.id.step_current_count))
        // The user's CDN signature is appended to each narration URL before it is given to the
        // player.
        val signature = AppSessionManager(host).user.cdnSignature
        assertEquals(DataSource.toDataSource(store.steps["1"]!!.step_audio + signature), narration())

        steps.findViewById<View>(R.id.iv_stepDetail_NextPage).performClick()
        // The step counter updates only as frames are drawn, so each poll draws one.
        waitUntil("the second step") { frameShows(steps) { text(steps, R.id.step_current_count) == "2/3" } }
        assertEquals("Pick a guide", text(steps, R.id.step_title))
        assertEquals(DataSource.toDataSource(store.steps["2"]!!.step_audio + signature), narration())
        // the step left while its narration loaded released that narration's player
        assertTrue(players.size > 1 && players.filter { it !== AudioPlayer.player }.all { shadowOf(it).state == ShadowMediaPlayer.State.END })
        steps.findViewById<View>(R.id.iv_stepDetail_NextPage).performClick()
        waitUntil("the video step") { frameShows(steps) { text(steps, R.id.step_current_count) == "3/3" } }
        // On the last step the next arrow is hidden and only the back arrow is shown.
        assertEquals(View.GONE, steps.findViewById<View>(R.id.iv_stepDetail_NextPage).visibility)
        assertEquals(View.VISIBLE, steps.findViewById<View>(R.id.iv_stepDetail_backPage).visibility)

        // leaving the slideshow reports the time it was viewed
        tabs(detail).getTabAt(0)!!.select()
        // Leaving the slideshow sends a second insight, of type "ppt", whose end time is not
        // before its start time.
        waitUntil("the view-time insight") { plays().size == 2 }
        val misc = plays().last()["miscellaneous"].asJsonObject
        assertEquals("ppt", misc["type"].asString)
        assertEquals("1", misc["guide_id"].asString)
        assertTrue(misc["event_end_time"].asLong >= misc["event_start_time"].asLong)
    }

    private fun sha256(s: String) =
        MessageDigest.getInstance("SHA-256").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }
}
