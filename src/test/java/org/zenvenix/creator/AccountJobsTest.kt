/*
 * Robolectric tests of the account flows reached from the home dialog activity: sign-in with and
 * without remember-me, field and server refusals, the second factor, password reset, organization
 * and application choice, the profile, sign-out, player mode and language. Each test gets a home
 * activity through TestHost and drives the current screen's views by id. It then checks what the
 * screen shows (alerts, toasts, views), what AppSessionManager stored, and the requests and data
 * held by the apistub Store. Conditions that depend on the store's answers go through waitUntil,
 * and reads of the store's collections hold its lock.
 */
package org.zenvenix.creator

import GarroNia.OPEN_BRACE.AppUtils
import GarroNia.OPEN_BRACE.ApplicationListFragment
import GarroNia.OPEN_BRACE.DualAuthOtpFragment
import GarroNia.OPEN_BRACE.ForgotPasswordFragment
import GarroNia.OPEN_BRACE.LoginFragment
import GarroNia.OPEN_BRACE.OrganizationListFragment
import GarroNia.OPEN_BRACE.ProfileFragment
import android.app.Activity
import android.content.DialogInterface
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import apistub.Store
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import org.zenvenix.creator.TestHost.openHome
import org.zenvenix.creator.TestHost.screen
import org.zenvenix.creator.TestHost.signIn
import org.zenvenix.creator.TestHost.signedInHome
import org.zenvenix.creator.TestHost.startHost
import org.zenvenix.creator.TestHost.store
import org.zenvenix.creator.TestHost.waitUntil
import org.zenvenix.creator.feature.home.view.IPSDKHomeDialogActivity
import org.zenvenix.creator.util.AppSessionManager

@RunWith(RobolectricTestRunner::class)
class AccountJobsTest {
    @After
    fun closeWindows() = TestHost.closeWindows()


    /**
     * Compares screens by simple class name, which lets tests check for CategoryListFragment and
     * the player screen without importing their classes. Returns null when no screen is current.
     */
    private fun name(home: IPSDKHomeDialogActivity) = screen(home)?.javaClass?.simpleName

    /**
     * Throws when no screen is current, or through requireView when the screen has no view yet.
     */
    private fun view(home: IPSDKHomeDialogActivity, id: Int): View = screen(home)!!.requireView().findViewById(id)

    /**
     * The latest alert's message text, or null when no alert has been shown.
     */
    private fun message() = ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).message.toString() }

    /** The home dialog a screen restarted (ProfileFragment's openHomeActivity). */
    private fun restarted(from: Activity): IPSDKHomeDialogActivity =
        Robolectric.buildActivity(IPSDKHomeDialogActivity::class.java, shadowOf(from).nextStartedActivity).setup().get()

    /** Waits for the category list's rows: its loading has settled. */
    private fun listed(home: IPSDKHomeDialogActivity) = waitUntil("the categories") {
        // Both checks are needed: the screen name alone would match before any rows are bound.
        name(home) == "CategoryListFragment" &&
            (home.findViewById<RecyclerView>(R.id.category_list_recycler_view)?.childCount ?: 0) > 0
    }

    /**
     * The menu item with the logout id leads to the profile screen, as the wait after the click
     * shows; sign-out itself is a button on that screen.
     */
    private fun profile(home: IPSDKHomeDialogActivity): ProfileFragment {
        listed(home)
        shadowOf(home).clickMenuItem(R.id.ipsdk_action_logout)
        waitUntil("the profile") { screen(home) is ProfileFragment }
        return screen(home) as ProfileFragment
    }

    @Test
    fun signInWithRememberMeKeepsTheCredentialsForTheNextSignInAndWithoutItDropsThem() {
        val home = openHome(startHost())
        (view(home, R.id.rememberMeCheckBox) as CheckBox).isChecked = true
        signIn(home, Store.AUTHOR_EMAIL, Store.AUTHOR_PASSWORD)
        listed(home)
        val session = AppSessionManager(home)
        assertTrue(session.isLogin)
        // The saved token must match a live session in the store.
        assertTrue(synchronized(store) { store.sessions.containsKey(session.user.accesstoken) })
        // Expiring the session returns to the sign-in screen. The wait also requires the screen's
        // view, because the fields are read next.
        AppUtils.sendSessionExpireEvent(home)
        waitUntil("the sign-in screen") { screen(home) is LoginFragment && screen(home)!!.view != null }
        // The fields come back filled with the remembered email and password.
        assertEquals(Store.AUTHOR_EMAIL, (view(home, R.id.edt_LoginScreen_emailField) as EditText).text.toString())
        assertEquals(Store.AUTHOR_PASSWORD, (view(home, R.id.edt_LoginScreen_passwordField) as EditText).text.toString())
        (view(home, R.id.rememberMeCheckBox) as CheckBox).isChecked = false
        // Signing in again with remember-me off leaves no saved password.
        view(home, R.id.btLogin).performClick()
        listed(home)
        assertNull(AppSessionManager(home).logInPassword)
    }

    @Test
    fun signInShowsTheServersMessageAndRefusesEmptyFields() {
        val home = openHome(startHost())
        // A valid email with an empty password gets the password message, and an empty email gets
        // the email message. Neither reaches the server, as the null last sign-in request shows.
        signIn(home, Store.AUTHOR_EMAIL, "")
        assertEquals(home.getString(R.string.ipsdk_require_password), message())
        signIn(home, "", Store.AUTHOR_PASSWORD)
        assertEquals(home.getString(R.string.ipsdk_invalid_email), message())
        assertNull(store.lastRequest("/v3/user/signin"))
        // A wrong password does reach the server, and the alert shows the server's own error text.
        // The user stays on the sign-in screen, signed out.
        signIn(home, Store.AUTHOR_EMAIL, "wrong-password")
        waitUntil("the server's answer") { message() == "Invalid email or password" }
        assertTrue(screen(home) is LoginFragment)
        assertFalse(AppSessionManager(home).isLogin)
    }

    @Test
    fun secondFactorResendsAndVerifiesTheCode() {
        val home = openHome(startHost())
        // This account's sign-in leads to the code screen instead of the list.
        signIn(home, Store.OTP_EMAIL, Store.OTP_PASSWORD)
        waitUntil("the code screen") { screen(home) is DualAuthOtpFragment }
        // A resend is confirmed both by a toast and by the resend request's body carrying the
        // account's email.
        view(home, R.id.tvResendOtp).performClick()
        waitUntil("the new code") { ShadowToast.getTextOfLatestToast() == home.getString(R.string.ipsdk_otp_sends_successfully) }
        assertTrue(store.lastRequest("/v3/user/otp/resend")!!.body.contains(Store.OTP_EMAIL))
        (view(home, R.id.etOtpNumber) as EditText).setText("000000")
        view(home, R.id.btOtpSend).performClick()
        waitUntil("the refusal") { ShadowToast.getTextOfLatestToast() == "Invalid verification code" }
        (view(home, R.id.etOtpNumber) as EditText).setText(Store.OTP_CODE)
        view(home, R.id.btOtpSend).performClick()
        waitUntil("the category list") { name(home) == "CategoryListFragment" }
        // After the code is accepted, the session belongs to the second-factor account.
        assertEquals(Store.OTP_EMAIL, AppSessionManager(home).user.userEmail)
    }

    @Test
    fun forgotPasswordRefusesAMalformedEmailThenSendsTheReset() {
        val home = openHome(startHost())
        view(home, R.id.tvForgotPassword).performClick()
        waitUntil("the reset screen") { screen(home) is ForgotPasswordFragment }
        (view(home, R.id.etEmail) as EditText).setText("author-at-zenvenix")
        view(home, R.id.btSend).performClick()
        assertEquals(home.getString(R.string.ipsdk_invalid_email), message())
        assertNull(store.lastRequest("/v3/user/password/reset"))
        (view(home, R.id.etEmail) as EditText).setText("nobody@zenvenix.test")
        view(home, R.id.btSend).performClick()
        waitUntil("the server's refusal") { message() == "No account for nobody@zenvenix.test" }
        (view(home, R.id.etEmail) as EditText).setText(Store.AUTHOR_EMAIL)
        view(home, R.id.btSend).performClick()
        waitUntil("the reset dialog") { message() == home.getString(R.string.ipsdk_forgot_password_text) }
        // The reset request carries the email URL-encoded in its query, so the query is decoded
        // before comparing.
        assertEquals("email=" + Store.AUTHOR_EMAIL, java.net.URLDecoder.decode(store.lastRequest("/v3/user/password/reset")!!.query, "UTF-8"))
        // Confirming the reset dialog returns to the sign-in screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil("the sign-in screen") { screen(home) is LoginFragment }
    }

    @Test
    fun aUserOfTwoOrganizationsPicksOne() {
        val home = openHome(startHost())
        signIn(home, Store.MULTI_EMAIL, Store.MULTI_PASSWORD)
        // An account in two organizations stops on the organization list.
        waitUntil("the organizations") { screen(home) is OrganizationListFragment }
        val list = view(home, R.id.rv_applicationList) as RecyclerView
        // Waits until position 1 is bound, because findViewHolderForAdapterPosition returns null
        // for rows that are not laid out.
        waitUntil("both organizations") { list.findViewHolderForAdapterPosition(1) != null }
        val partner = list.findViewHolderForAdapterPosition(1)!!.itemView
        assertEquals("Zenvenix Partner", partner.findViewById<TextView>(R.id.app_title).text.toString())
        // Picking the second organization and continuing signs in again with its org_id in the
        // body. The session then holds that organization and application id 3.
        partner.performClick()
        view(home, R.id.btn_applicationPage_continue).performClick()
        waitUntil("the category list") { name(home) == "CategoryListFragment" }
        assertTrue(store.lastRequest("/v3/user/signin")!!.body.contains("\"org_id\":\"${Store.ORG2_ID}\""))
        val session = AppSessionManager(home)
        assertEquals(Store.ORG2_ID, session.user.organizationId)
        assertEquals("3", session.applicationId)
        assertNull(session.logInPassword)   // "remember me" is off: kept only for the organization's sign-in
    }

    @Test
    fun theHostsOwnApplicationIsChosenThenTheCategoryListOpens() {
        val home = signedInHome()
        // The application list is requested by the host's package name, and the matching
        // application becomes the session's. The category list request then names that
        // application.
        val query = store.lastRequest("/v3/application/list")!!.query
        assertTrue(query, query.contains("mobile_app_id=" + Store.HOST_PACKAGE))
        assertEquals(Store.APP_ID, AppSessionManager(home).applicationId)
        waitUntil("the categories of the application") {
            store.lastRequest("/v3/category/list")?.query?.contains("application_id=" + Store.APP_ID) == true
        }
    }

    @Test
    fun withoutTheHostsApplicationTheListStaysAndTheHomeReturnsToIt() {
        val host = startHost()
        // Removing the host's application before sign-in leaves no match. The application list
        // therefore stays, showing its empty state, and no application id is saved.
        synchronized(store) { store.apps.remove(Store.APP_ID) }
        val home = openHome(host)
        signIn(home, Store.AUTHOR_EMAIL, Store.AUTHOR_PASSWORD)
        waitUntil("the application list") { screen(home) is ApplicationListFragment && store.lastRequest("/v3/application/list") != null }
        waitUntil("the empty state") { view(home, R.id.ipsdk_app_emtyview).visibility == View.VISIBLE }
        assertNull(AppSessionManager(home).applicationId)
        home.finish()
        // Reopening the home for the same host goes straight back to the application list. Its
        // back-to-login button starts a new home on the sign-in screen.
        val again = openHome(host)
        assertTrue(screen(again) is ApplicationListFragment)
        view(again, R.id.ipsdk_empty_screen_backtologin).performClick()
        assertTrue(screen(restarted(again)) is LoginFragment)
    }

    @Test
    fun profileShowsTheUserAndSignOutEndsTheSession() {
        val home = signedInHome()
        val page = profile(home).requireView()
        assertEquals("Ada Author", page.findViewById<TextView>(R.id.tv_profilePage_name).text.toString())
        assertEquals("Zenvenix Demo", page.findViewById<TextView>(R.id.tv_profilePage_profileOrg).text.toString())
        val token = AppSessionManager(home).user.accesstoken
        // Sign-out asks for confirmation, and the positive button goes ahead.
        page.findViewById<View>(R.id.iv_profilePage_logoutLabel).performClick()
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // peekNextStartedActivity leaves the started intent queued, so restarted() can still
        // consume it at the end.
        waitUntil("the sign-out") { shadowOf(home).peekNextStartedActivity() != null }
        // The logout is also recorded as an analytics event of type mi_logout.
        waitUntil("the logout insight") {
            synchronized(store) { store.analyticsEvents.any { it.get("event_type").asString == "mi_logout" } }
        }
        // The token read before sign-out is gone from the store's sessions, and the session
        // manager reports signed out.
        assertTrue(synchronized(store) { !store.sessions.containsKey(token) })
        assertFalse(AppSessionManager(home).isLogin)
        assertTrue(screen(restarted(home)) is LoginFragment)
    }

    @Test
    fun anOrganizationWithoutAdminSettingsListsItsCategoriesAndOpensTheProfile() {
        val home = openHome(startHost())
        // Admin settings are cleared before sign-in, so the sign-in and the screens after it see
        // an organization without them. The profile then hides the language spinner.
        synchronized(store) { store.orgs[Store.ORG_ID]!!.adminSettings = null }
        signIn(home, Store.AUTHOR_EMAIL, Store.AUTHOR_PASSWORD)
        assertEquals(View.GONE, profile(home).requireView().findViewById<Spinner>(R.id.sp_language).visibility)
    }

    @Test
    fun playerModeSwitchesOnAndBack() {
        val home = signedInHome()
        // The role is kept so the end of the test can check that leaving player mode restores it.
        val role = AppSessionManager(home).user.role
        val switch = profile(home).requireView().findViewById<SwitchCompat>(R.id.switch_profilePage_playerModeSwitch)
        assertFalse(switch.isChecked)
        // Each switch change starts a new home activity, which restarted() consumes and opens. The
        // first opens on the player screen with role user; the second, after switching off, opens
        // back on the category list.
        switch.isChecked = true
        val player = restarted(home)
        assertEquals("IPSDKPlayerGuidesFragmentPlayer", name(player))
        assertEquals("user", AppSessionManager(home).user.role)
        switch.isChecked = false
        assertEquals("CategoryListFragment", name(restarted(home)))
        assertFalse(AppSessionManager(home).isPlayerMode)
        assertEquals(role, AppSessionManager(home).user.role)
    }

    @Test
    fun languageChosenOnTheProfileIsAskedForByTheLists() {
        val home = signedInHome()
        val spinner = profile(home).requireView().findViewById<Spinner>(R.id.sp_language)
        // The condition is already true. The call only lets the spinner's initial selection, which
        // the screen ignores, pass before the real choice is made.
        waitUntil("the spinner's first selection, which the screen skips") { true }
        // Position 1 is the language saved as fr-FR. Choosing it restarts the home, and the new
        // home's category request asks for that language.
        spinner.setSelection(1)
        waitUntil("the restart") { shadowOf(home).peekNextStartedActivity() != null }
        assertEquals("fr-FR", AppSessionManager(home).selectedLanguage)
        val next = restarted(home)
        waitUntil("the category list") { name(next) == "CategoryListFragment" }
        waitUntil("the list in French") { store.lastRequest("/v3/category/list")!!.query.contains("fr-FR") }
    }
}
