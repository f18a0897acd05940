package org.zenvenix.creator

import GarroNia.OPEN_BRACE.AppUtils
import GarroNia.OPEN_BRACE.LoginFragment
import GarroNia.OPEN_BRACE.SdkUiHelper
import android.content.DialogInterface
import android.content.Intent
import android.os.SystemClock
import android.view.MotionEvent
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import apistub.ApiServer
import apistub.Store
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog
import org.zenvenix.creator.TestHost.openHome
import org.zenvenix.creator.TestHost.screen
import org.zenvenix.creator.TestHost.signIn
import org.zenvenix.creator.TestHost.signedInHome
import org.zenvenix.creator.TestHost.startHost
import org.zenvenix.creator.TestHost.store
import org.zenvenix.creator.TestHost.waitUntil
import org.zenvenix.creator.TestHost.widget
import org.zenvenix.creator.accessibilityService.EventData
import org.zenvenix.creator.feature.home.view.IPSDKHomeDialogActivity
import org.zenvenix.creator.util.AppSessionManager

@RunWith(RobolectricTestRunner::class)
class StartJobsTest {
    @After
    fun closeWindows() = TestHost.closeWindows()


    private fun names(home: IPSDKHomeDialogActivity) =
        home.supportFragmentManager.fragments.map { it.javaClass.simpleName }

    @Test
    fun initializeSignsInWithTheKeysAndPlacesTheWidget() {
        val host = startHost()
        val session = AppSessionManager(host)
        assertEquals(Store.AUTHOR_EMAIL, session.user.userEmail)
        assertNotNull(store.lastRequest("/v3/user/keyservices/signin"))
        assertNotNull(store.lastRequest("/v3/organization"))
        assertNotNull(store.lastRequest("/v3/application/list"))
        waitUntil("the analytics secret") { session.appClientSecret != null }
        assertEquals(store.analyticsClients[session.appClientId], session.appClientSecret)
        // placed bottom-right, 16 px from the right and 24 px from the bottom, 56x56, as the organization sets it
        val w = widget(host)!!
        val decor = host.window.decorView
        assertEquals(56, w.layoutParams.width)
        assertEquals(decor.width - 56 - 16f, w.x)
        assertEquals(decor.height - 56 - 24f, w.y)
    }

    @Test
    fun initializeRefusesANullActivityOrAnEmptyKey() {
        val host = startHost()
        fun signIns() = synchronized(store) { store.requests.count { it.path.contains("signin") } }
        val before = signIns()
        CreatorSDK.initialize(null, Store.ORG_KEY, Store.ORG_SECRET)
        CreatorSDK.initialize(host, "", Store.ORG_SECRET)
        CreatorSDK.initialize(host, Store.ORG_KEY, null)
        val logs = ShadowLog.getLogsForTag("CreatorSDK").map { it.msg }
        assertTrue(logs.contains("error: Application context should not be null"))
        assertTrue(logs.contains("error: OrganizationKey should not be null"))
        assertTrue(logs.contains("error: SecretKey should not be null"))
        assertEquals(before, signIns())
    }

    @Test
    fun initializeSsoSendsTheBareTeamUrlSetsUpTheSessionAndTheWidgetOpensTheHome() {
        ApiServer.start()
        store.reset()
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.INTERNET)
        val host = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val jwt = SdkUiHelper.generateJwt(Store.ORG_KEY, Store.ORG_SECRET)
        CreatorSDK.initializeSSO(host, jwt, "https://" + Store.ORG_TEAM_URL)
        val session = AppSessionManager(host)
        waitUntil("the analytics secret") { session.appClientSecret != null && widget(host) != null }
        assertNotNull(store.lastRequest("/v3/organization"))
        assertTrue(store.lastRequest("/v3/user/signin/edcast")!!.body.contains("\"team_url\":\"${Store.ORG_TEAM_URL}\""))
        assertTrue(session.isSsoLogin)
        assertEquals(Store.AUTHOR_EMAIL, session.user.userEmail)
        assertNull(shadowOf(host).peekNextStartedActivity())
        widget(host)!!.performClick()
        assertEquals(IPSDKHomeDialogActivity::class.java.name, shadowOf(host).nextStartedActivity.component!!.className)
    }

    @Test
    fun clearSdkSessionWipesTheStoredSession() {
        val host = startHost()
        assertNotNull(AppSessionManager(host).user)
        CreatorSDK.clearSDKSession(host)
        val session = AppSessionManager(host)
        assertNull(session.user)
        assertNull(session.orgKey)
        assertNull(session.appClientId)
    }

    @Test
    fun widgetDragsAndATapOpensTheHome() {
        val host = startHost()
        val w = widget(host)!!
        val (x, y) = w.x to w.y
        fun touch(action: Int, rx: Float, ry: Float) {
            val t = SystemClock.uptimeMillis()
            w.dispatchTouchEvent(MotionEvent.obtain(t, t, action, rx, ry, 0))
        }
        touch(MotionEvent.ACTION_DOWN, 260f, 400f)
        touch(MotionEvent.ACTION_MOVE, 160f, 340f)
        touch(MotionEvent.ACTION_UP, 160f, 340f)
        assertEquals(x - 100, w.x)
        assertEquals(y - 60, w.y)
        assertNull(shadowOf(host).nextStartedActivity)
        touch(MotionEvent.ACTION_DOWN, 160f, 340f)
        touch(MotionEvent.ACTION_UP, 162f, 341f)
        assertEquals(IPSDKHomeDialogActivity::class.java.name, shadowOf(host).nextStartedActivity.component!!.className)
    }

    @Test
    fun homeRoutesBySessionAndReturnsToSignInWhenTheSessionExpires() {
        val host = startHost()
        val home = openHome(host)
        assertTrue(screen(home) is LoginFragment)
        assertNotNull(store.lastRequest("/v3/organization/signature"))
        signIn(home, Store.AUTHOR_EMAIL, Store.AUTHOR_PASSWORD)
        waitUntil("the categories") { screen(home)?.javaClass?.simpleName == "CategoryListFragment" &&
            (home.findViewById<RecyclerView>(R.id.category_list_recycler_view)?.childCount ?: 0) > 0 }
        AppUtils.sendSessionExpireEvent(home)
        waitUntil("the sign-in screen") { screen(home) is LoginFragment }
        assertFalse(AppSessionManager(home).isLogin)
        // the close button asks before leaving
        home.findViewById<android.view.View>(R.id.iv_close_sdk).performClick()
        val ask = ShadowAlertDialog.getLatestAlertDialog()
        assertFalse(home.isFinishing)
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil("the home closed") { home.isFinishing }
    }

    @Test
    fun aSessionExpiryWhileTheHomeIsStoppedShowsSignInWhenItReturns() {
        val host = startHost()
        widget(host)!!.performClick()
        val controller = Robolectric.buildActivity(IPSDKHomeDialogActivity::class.java, shadowOf(host).nextStartedActivity).setup()
        val home = controller.get()
        signIn(home, Store.AUTHOR_EMAIL, Store.AUTHOR_PASSWORD)
        waitUntil("the categories") { screen(home)?.javaClass?.simpleName == "CategoryListFragment" &&
            (home.findViewById<RecyclerView>(R.id.category_list_recycler_view)?.childCount ?: 0) > 0 }
        controller.pause().stop()
        AppUtils.sendSessionExpireEvent(home)
        waitUntil("the session ended") { !AppSessionManager(home).isLogin }
        controller.start().resume()
        assertTrue(screen(home) is LoginFragment)
        controller.pause().stop().destroy()
    }

    @Test
    fun homeOpensTheStepListAndTheStepEditorsFromIntents() {
        val home = signedInHome()
        fun open(vararg extras: Pair<String, java.io.Serializable>): IPSDKHomeDialogActivity {
            val intent = Intent(home, IPSDKHomeDialogActivity::class.java)
            extras.forEach { intent.putExtra(it.first, it.second) }
            return Robolectric.buildActivity(IPSDKHomeDialogActivity::class.java, intent).setup().get()
        }
        val list = open("navigation_type" to "navigate_to_step_list", "tour_id" to "1", "tour_title" to "Welcome tour")
        assertEquals(listOf("CategoryListFragment", "ICSDKStepListFragment"), names(list))
        val event = EventData().apply { textList = arrayListOf("Save") }
        val tip = open("navigation_type" to "navigate_to_edit_step", "step_type" to "smartTip",
            "tour_id" to "2", "tour_title" to "Save tip", "event_data" to event)
        assertEquals("SmartTipStepFragment", screen(tip)!!.javaClass.simpleName)
        val message = open("navigation_type" to "navigate_to_edit_step", "step_type" to "message",
            "tour_id" to "1", "tour_title" to "Welcome tour", "event_data" to event)
        assertEquals("EditMessageStepFragment", screen(message)!!.javaClass.simpleName)
    }

    @Test
    @Config(qualifiers = "hdpi")
    fun theWidgetTakesItsSizeInDpOnAFractionalDensity() {
        assertEquals(84, widget(startHost())!!.layoutParams.width)
    }
}
