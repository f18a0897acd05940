/*
 * Checks the SDK's network layer end to end under Robolectric: repositories call a local stub API
 * server, and the tests read both what each listener received and the requests the server
 * recorded. setUp starts the server, resets its Store and clears the client's token and saved
 * session, so each test begins signed out, and keySignIn must run before any call that needs a
 * user. Repository results arrive on other threads, so each helper fills an Answer from its
 * listener and blocks in TestHost.waitUntil. Failures are injected per request path through
 * store.failures, and sessions are expired or ended on the server side.
 */
package org.zenvenix.creator

import GarroNia.OPEN_BRACE.ApiClient
import GarroNia.OPEN_BRACE.CategoryLoadListener
import GarroNia.OPEN_BRACE.CloudClient
import GarroNia.OPEN_BRACE.OrgCallback
import GarroNia.OPEN_BRACE.OrganizationCallback
import GarroNia.OPEN_BRACE.SdkUiHelper
import GarroNia.OPEN_BRACE.ServerConfig
import GarroNia.OPEN_BRACE.VideoUploadCallback
import apistub.ApiServer
import apistub.Store
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast
import org.zenvenix.creator.feature.categorylist.CategoryListRepository
import org.zenvenix.creator.feature.login.LoginRepository
import org.zenvenix.creator.feature.organization.OrganizationRepository
import org.zenvenix.creator.feature.videoStep.fragment.repository.VideoStepRepository
import org.zenvenix.creator.restapi.model.CategoryData
import org.zenvenix.creator.restapi.model.CategoryRequestData
import org.zenvenix.creator.restapi.model.Organization
import org.zenvenix.creator.restapi.model.User
import org.zenvenix.creator.restapi.model.VideoUploadResponse
import org.zenvenix.creator.util.AppSessionManager

@RunWith(RobolectricTestRunner::class)
class NetworkTest {
    @After
    fun closeWindows() = TestHost.closeWindows()

    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * The stub server's state; the tests lock on it while changing its maps.
     */
    private val store get() = TestHost.store
    /**
     * Assigned in setUp from the SDK's singleton, so all tests share one client whose token setUp
     * clears.
     */
    private lateinit var cloud: CloudClient

    @Before
    fun setUp() {
        ApiServer.start()
        store.reset()
        cloud = CloudClient.getInstance(app)
        // Without this, an access token left by the previous test would be sent on this test's
        // first calls.
        cloud.setAccessToken(null)
        AppSessionManager(app).clearAll()
        // The SDK's singletons outlive Robolectric's per-test application (a real process has one): the
        // interceptor's session store is pointed at this test's preferences, where the refresh token is saved.
        ApiClient::class.java.getDeclaredField("sessionManager").apply { isAccessible = true }
            .set(CloudClient.restService, AppSessionManager(app))
    }

    /** What a repository hands its listener: the value, or the error message. */
    private class Answer<T> {
        var value: T? = null
        var error: String? = null
        /**
         * True once either field is set; a null user with no error leaves it false, and waitUntil
         * keeps waiting.
         */
        val done get() = value != null || error != null
    }

    /** Key sign-in as CreatorApplication does it, with a JWT signed by [secret]: what the listener got. */
    private fun keySignInAnswer(secret: String): Answer<User> {
        // The JWT is built from the organization key and the given secret; with ORG2_SECRET the
        // server answers with the invalid-key error.
        cloud.setAuthToken(SdkUiHelper.generateJwt(Store.ORG_KEY, secret))
        val answer = Answer<User>()
        LoginRepository(app).apply {
            setLoginInterface(object : OrgCallback {
                // Only the user is kept; the code and OTP token are ignored by these tests.
                override fun onUserResult(code: Int, user: User?, otpToken: String?) { answer.value = user }
                override fun onError(message: String?) { answer.error = message }
            })
            loginWithDefaults()
        }
        TestHost.waitUntil("the key sign-in") { answer.done }
        return answer
    }

    /** Key sign-in with the organization's secret, then the user's tokens in use and saved. */
    private fun keySignIn(): User {
        // The !! throws when the sign-in failed, so a test fails here rather than at a later call.
        val user = keySignInAnswer(Store.ORG_SECRET).value!!
        // Saved first: the interceptor's session store, pointed at these preferences in setUp,
        // reads the refresh token from here.
        AppSessionManager(app).saveUser(user)
        cloud.setAccessToken(user.accesstoken)
        cloud.notifyLoggedIn()
        return user
    }

    /**
     * Loads the categories under parentId for the stub's app with fixed paging and locale values,
     * then waits for the listener.
     */
    private fun categories(parentId: Int): Answer<List<CategoryData>> {
        val answer = Answer<List<CategoryData>>()
        CategoryListRepository(app).apply {
            setCategoryListResponseInterface(object : CategoryLoadListener {
                override fun onCategoriesLoaded(categories: List<CategoryData>) { answer.value = categories }
                override fun onError(message: String?) { answer.error = message }
            })
            fetchCategories(CategoryRequestData(Store.APP_ID.toInt(), parentId, "", 20, 0, "mobile", "en-US"))
        }
        TestHost.waitUntil("the category list") { answer.done }
        return answer
    }

    @Test
    fun keySignInAnswersTheOrgUserOrTheFailureAndCallsCarryTheInterceptorsHeaders() {
        // A wrong secret reaches onError with the server's message rather than a null user.
        assertEquals("Invalid organization key or secret", keySignInAnswer(Store.ORG2_SECRET).error)
        synchronized(store) { store.failures["/v3/user/keyservices/signin"] = 0 }   // the connection drops
        // With the response cut off, OkHttp's own exception text becomes the listener's error.
        assertTrue(keySignInAnswer(Store.ORG_SECRET).error!!.startsWith("unexpected end of stream"))
        synchronized(store) { store.failures.clear() }
        // Built with the same key and secret keySignIn uses, to compare with the authorization
        // header the server recorded.
        val jwt = SdkUiHelper.generateJwt(Store.ORG_KEY, Store.ORG_SECRET)
        val user = keySignIn()
        assertEquals(Store.AUTHOR_EMAIL, user.userEmail)
        assertEquals(Store.ORG_ID, user.organizationId)
        val signIn = store.lastRequest("/v3/user/keyservices/signin")
        assertEquals(jwt, signIn.headers["authorization"])
        assertEquals(ServerConfig.authKey, signIn.headers["appkey"])

        val listed = categories(0)
        assertTrue(listed.error, listed.value!!.isNotEmpty())
        val list = store.lastRequest("/v3/category/list")
        // Once signed in, calls carry the user's access token and no JWT: only the key sign-in
        // sends authorization.
        assertEquals(user.accesstoken, list.headers["accesstoken"])
        assertNull(list.headers["authorization"])
    }

    @Test
    fun anOrganizationRequestAnsweredWithoutABodyReachesTheListenersFailure() {
        keySignIn()
        // The organization call gets a 502 with no body; the test passes once onOrganizationFailed
        // fires, whatever its message.
        synchronized(store) { store.failures["/v3/organization"] = 502 }
        var failed: String? = null
        OrganizationRepository(app).apply {
            setOrganizationInterface(object : OrganizationCallback {
                override fun onOrganizationLoaded(organization: Organization) {}
                override fun onOrganizationFailed(message: String) { failed = message }
            })
            fetchOrganization(Store.ORG_ID)
        }
        TestHost.waitUntil("the failure") { failed != null }
    }

    @Test
    fun aVideoBlobUploadSendsTheBlobTypeAndTheVideoType() {
        keySignIn()
        synchronized(store) {
            // The upload record matches the URL passed below: store.baseUrl, its path, and its
            // signature as the query.
            store.uploads[90] = Store.Upload().apply { fileId = 90; mime = "video/mp4"; signature = "?sv=1&sig=s"; path = "/blob/1/90.mp4" }
        }
        var status: String? = null
        VideoStepRepository(app).apply {
            setVideoUploadListener(object : VideoUploadCallback {
                override fun onVideoUploaded(response: VideoUploadResponse?) { status = response?.status }
                override fun onVideoUploadError(errorMessage: String?) { status = errorMessage }
            })
            uploadVideo(store.baseUrl + "blob/1/90.mp4?sv=1&sig=s", "clip".toByteArray().toRequestBody(), false)
        }
        TestHost.waitUntil("the upload") { status != null }
        // The listener reports the response status, so "201" means the stub accepted the upload.
        assertEquals("201", status)
        val put = store.lastRequest("/blob/1/90.mp4")
        assertEquals("BlockBlob", put.headers["x-ms-blob-type"])
        assertEquals("video/mp4", put.headers["content-type"])
    }

    @Test
    fun anExpiredAccessTokenIsRefreshedSavedAndTheCallRetried() {
        val old = keySignIn()
        // Expires the server's sessions, so the next list call succeeds only if the interceptor
        // refreshes the token and retries.
        store.expireSessions()
        assertTrue(categories(0).value!!.isNotEmpty())
        val saved = AppSessionManager(app).user
        // The refreshed token was saved over the old one and is live on the server.
        assertNotEquals(old.accesstoken, saved.accesstoken)
        assertFalse(store.sessions[saved.accesstoken]!!.expired)
        // The refresh sent the old refresh token, and the retried list call carried the new access
        // token.
        assertEquals(old.refreshtoken, store.lastRequest("/v3/user/token").headers["refreshtoken"])
        assertEquals(saved.accesstoken, store.lastRequest("/v3/category/list").headers["accesstoken"])
    }

    @Test
    fun anEndedSessionReachesTheSessionExpireEventAndTheHomeReturnsToSignIn() {
        // Runs the full host flow: start the host, open its home dialog and sign in through the
        // screens.
        val host = TestHost.startHost()
        val first = TestHost.openHome(host)
        TestHost.signIn(first, Store.AUTHOR_EMAIL, Store.AUTHOR_PASSWORD)
        // Waiting for a recorded list request, not only the fragment, makes sure the session was
        // in use before it ends.
        TestHost.waitUntil("the category list") {
            TestHost.screen(first)?.javaClass?.simpleName == "CategoryListFragment" && store.lastRequest("/v3/category/list") != null
        }
        // Unlike expireSessions, this makes the token refresh fail too, so the SDK sends the
        // author back to sign-in.
        store.endSessions()

        val home = TestHost.openHome(host)
        TestHost.waitUntil("the sign-in screen") { TestHost.screen(home)?.javaClass?.simpleName == "LoginFragment" }
        assertNotNull(store.lastRequest("/v3/user/token"))   // the refresh was tried first
        assertEquals(app.getString(R.string.ipsdk_session_expire), ShadowToast.getTextOfLatestToast())
        val session = AppSessionManager(app)
        // The session is flagged expired and the login flag is cleared, so the next open starts
        // signed out.
        assertTrue(session.isSessionExpired)
        assertFalse(session.isLogin)
    }
}
