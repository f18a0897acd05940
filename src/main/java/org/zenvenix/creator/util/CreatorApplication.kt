/*
 * Starts an SDK from a host activity. It checks the credentials, stores them in a session, and
 * logs in either with a JWT built from the keys or through SSO. A successful login runs a chain:
 * organization data, then application data, then client registration and the client secret. A
 * registered ActivityLifecycleCallbacks keeps the static currentActivity pointed at the activity
 * going through the lifecycle, puts a draggable launcher widget back into each activity's decor
 * view after a 100 ms delay, and broadcasts changes in app visibility. The widget's size, icon,
 * badge and starting corner come from the player SDK's customized theme, and once the user drags
 * it, its last position is reused.
 */
package org.zenvenix.creator.util

import GarroNia.OPEN_BRACE.Constants
import GarroNia.OPEN_BRACE.ViewFinder
import GarroNia.OPEN_BRACE.AppUtils
import GarroNia.OPEN_BRACE.ApiClient
import GarroNia.OPEN_BRACE.CloudClient
import GarroNia.OPEN_BRACE.ImageLoader
import GarroNia.OPEN_BRACE.OrgCallback
import GarroNia.OPEN_BRACE.SdkUiHelper
import GarroNia.OPEN_BRACE.ServerConfig

import android.Manifest.permission
import android.app.Activity
import android.app.Application
import android.app.Application.ActivityLifecycleCallbacks
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Rect
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.Toast

import androidx.appcompat.widget.AppCompatTextView
import androidx.core.graphics.drawable.DrawableCompat

import com.google.gson.Gson
import com.theartofdev.edmodo.cropper.CropImageActivity

import org.zenvenix.creator.IPSDKCreatorService
import org.zenvenix.creator.R
import org.zenvenix.creator.feature.IPSDKPlayerService
import org.zenvenix.creator.feature.details.activity.IPSDKGuideDetailActivity
import org.zenvenix.creator.feature.home.view.IPSDKHomeDialogActivity
import org.zenvenix.creator.feature.login.LoginRepository
import org.zenvenix.creator.feature.tooltip.view.service.ICSDKTooltipPreviewService
import org.zenvenix.creator.feature.videoTrimmer.IPSDKVideoTrimmerActivity
import org.zenvenix.creator.restapi.model.ClientSecretApiResponse
import org.zenvenix.creator.restapi.model.ClientSecretBody
import org.zenvenix.creator.restapi.model.RegisterClientApiResponse
import org.zenvenix.creator.restapi.model.User
import org.zenvenix.creator.restapi.model.organizationSetting.WidgetIconPos
import org.zenvenix.player.PlayerDataInterface
import org.zenvenix.player.PlayerSDKUtils

import rx.SingleSubscriber
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

import timber.log.Timber

/**
 * The constructor is private, so instances come only from Builder. All setup happens as side
 * effects of init: session, lifecycle callbacks, cloud client and login.
 */
class CreatorApplication private constructor(
    activity: Activity,
    private val organizationKey: String,
    private val secretKey: String,
    isSSORequest: Boolean
) {

    /**
     * Checks the arguments before any session or network work starts, and throws
     * IllegalArgumentException on bad input.
     */
    class Builder(
        context: Activity?,
        private val organizationKey: String,
        private val secretKey: String,
        private val isSSORequest: Boolean
    ) {
        private val application: Application?
        private val activity: Activity

        init {
            // requireNotNull throws IllegalArgumentException when context is null, and smart-casts
            // it to non-null for the checks below.
            requireNotNull(context) { "Context must not be null." }

            // Fails early when the host app lacks the INTERNET permission, because every login and
            // data path uses the network.
            require(SdkUiHelper.hasPermission(context, permission.INTERNET)) {
                "INTERNET permission is required."
            }
            application = context.applicationContext as Application
            activity = context
            // When isSSORequest is false, a blank organizationKey throws here. When it is true,
            // this check passes and the next one applies.
            require(isSSORequest || !SdkUiHelper.isBlank(organizationKey)) {
                "organizationKey must not be null or empty."
            }
            // In SSO mode the organizationKey slot carries the token (init passes it to
            // loginAndSetup as the token), so the same blank check is repeated with a token
            // message. Together the two checks reject a blank key in either mode.
            require(!isSSORequest || !SdkUiHelper.isBlank(organizationKey)) {
                "Token must not be null or empty."
            }
        }

        /**
         * Each call constructs a new instance, which re-runs init. That registers another
         * lifecycle callback and replaces the companion's instance.
         */
        fun build(): CreatorApplication {
            return CreatorApplication(activity, organizationKey, secretKey, isSSORequest)
        }
    }

    /**
     * Created in init and replaced in onWidgetClicked. Most methods dereference it with !!, which
     * relies on init having assigned it.
     */
    private var appSessionManager: AppSessionManager? = null
    private var retryCount = 0
    /**
     * Holds the class of the first activity seen. onActivityDestroyed tears down the services only
     * when an activity of this class is destroyed.
     */
    private var activityClass: Class<*>? = null
    /**
     * Holds the widget's view position captured on ACTION_DOWN. ACTION_MOVE adds the finger's raw
     * displacement to it.
     */
    private var dragStartViewX = 0
    private var dragStartViewY = 0
    /**
     * Holds the raw screen coordinates of the finger on ACTION_DOWN, used for both the drag offset
     * and click detection.
     */
    private var touchStartRawX = 0f
    private var touchStartRawY = 0f
    /**
     * Holds the last drag position that passed the bounds check. If both values are zero,
     * positionLauncherIcon treats the widget as never dragged and uses the theme corner.
     */
    private var lastWidgetX = 0
    private var lastWidgetY = 0
    private var lastScreenRect: Rect? = null
    /**
     * Holds the last broadcast visibility. It starts as true, so the first broadcast is sent only
     * when the app is reported as not in the foreground.
     */
    private var widgetVisible = true
    private val viewFinder = ViewFinder()

    companion object {
        // Static and overwritten by setActivity on create, start, resume and pause. Most UI and
        // data methods read it rather than their own activity parameters.
        var currentActivity: Activity? = null
        var cdnSignature: String? = null
        // Holds the most recently registered callback, so the destroy handler can unregister it.
        var activityLifecycleCallback: ActivityLifecycleCallbacks? = null
        // Assigned in init. Calling getCloudClient before any instance has been built throws
        // UninitializedPropertyAccessException.
        lateinit var cloud: CloudClient
        private var instance: CreatorApplication? = null

        fun getCloudClient(): CloudClient = cloud

        // Does nothing when no instance has been built yet. Otherwise it forwards to the latest
        // instance.
        fun fetchClientSecret() {
            instance?.fetchClientSecret()
        }

        @JvmField
        var savedBundle: Bundle? = null

        @JvmField
        var savedString: String? = null

        // Clears both saved fields. onLoginSuccess calls it at the end of every login chain.
        @JvmStatic
        fun clearSavedState() {
            savedBundle = null
            savedString = null
        }
    }

    /**
     * The order matters. The session manager must exist before the org key comparison, and the
     * credentials are saved only after that comparison, so a changed key wipes the old session
     * before the new key is stored.
     */
    init {
        instance = this
        if (SdkUiHelper.debugLogging) {
            Timber.plant(Timber.DebugTree())
        }
        val application = activity.applicationContext as Application
        appSessionManager = AppSessionManager(application.applicationContext)

        if (SdkUiHelper.debugLogging) {
            Timber.plant(Timber.DebugTree())
        }

        // When the stored org key differs from the one passed in, all stored session data is
        // cleared. This keeps a previous organization's user and client id from being reused.
        if (organizationKey != appSessionManager!!.orgKey) {
            appSessionManager!!.clearAll()
        }
        // setActivity dereferences currentActivity with !!. That is satisfied here because
        // activity is non-null.
        setActivity(activity)
        if (activityClass == null) {
            activityClass = activity.javaClass
        }
        val callbacks = object : ActivityLifecycleCallbacks {
            // On create, records the activity. The tooltip and player service checks then run only
            // if a user is stored and accessibility is enabled.
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                setActivity(activity)
                showPlayerTooltip(activity)
                ensurePlayerService(activity)
            }

            override fun onActivityStarted(activity: Activity) {
                setActivity(activity)
                if (activityClass == null) {
                    activityClass = activity.javaClass
                }
                // The delayed block reads currentActivity when it runs, not when it is posted. So
                // if another activity has become current within those 100 ms, the widget goes onto
                // that one.
                Handler().postDelayed({
                    showLauncherWidget(currentActivity)
                }, 100)
            }

            override fun onActivityResumed(activity: Activity) {
                setActivity(activity)
                // Visibility is reported on resume, pause and stop. setWidgetVisible broadcasts
                // only when the value changes.
                setWidgetVisible(activity, viewFinder.isAppInForeground(activity))
                Handler().postDelayed({
                    showLauncherWidget(currentActivity)
                }, 100)
            }

            override fun onActivityPaused(activity: Activity) {
                setActivity(activity)
                setWidgetVisible(activity, viewFinder.isAppInForeground(activity))
            }

            // Unlike the other callbacks, this one does not change currentActivity.
            override fun onActivityStopped(activity: Activity) {
                setWidgetVisible(activity, viewFinder.isAppInForeground(activity))
            }

            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
            }

            // Only destroying an activity of the recorded activityClass ends the session. It
            // unregisters the lifecycle callback and stops both services with a stop code extra.
            // Destroying any other activity is ignored.
            override fun onActivityDestroyed(activity: Activity) {
                if (activityClass == null || activityClass != activity.javaClass) {
                    return
                }
                application.unregisterActivityLifecycleCallbacks(activityLifecycleCallback)
                val creatorIntent = Intent(activity, IPSDKCreatorService::class.java)
                creatorIntent.putExtra(Constants.stopServiceAction, Constants.STOP_SERVICE_CODE)
                application.stopService(creatorIntent)
                val playerIntent = Intent(activity, IPSDKPlayerService::class.java)
                playerIntent.putExtra(Constants.stopServiceAction, Constants.STOP_SERVICE_CODE)
                application.stopService(playerIntent)
            }
        }
        // Stored statically so the destroy handler can later unregister this exact callback.
        activityLifecycleCallback = callbacks
        application.registerActivityLifecycleCallbacks(callbacks)
        // Assigned before any login path runs. registerClient and fetchClientSecret read it
        // through the cloud field.
        cloud = CloudClient.getInstance(application)
        appSessionManager!!.saveCredentials(organizationKey, secretKey)
        appSessionManager!!.setSsoLogin(isSSORequest)

        // With a user already saved from an earlier session, the tooltip and player service checks
        // run at once, without waiting for the new login.
        if (appSessionManager!!.user != null) {
            showPlayerTooltip(activity)
            ensurePlayerService(currentActivity)
        }

        // In SSO mode organizationKey is passed as the token and secretKey as the team URL.
        // Otherwise the code logs in with the keys, or, if the session already reports a login,
        // goes straight to the data chain with the stored user.
        if (isSSORequest) {
            loginAndSetup(application, organizationKey, secretKey)
        } else {
            if (!appSessionManager!!.isLogin) {
                loginWithKeys(organizationKey, secretKey, application)
            } else {
                appSessionManager?.user?.let { loadOrganizationData(it) }
            }
        }
    }

    /**
     * Builds a JWT from the two keys. If the result is null or empty, no login is attempted and no
     * error is reported.
     */
    private fun loginWithKeys(
        organizationKey: String,
        secretKey: String,
        context: Context?
    ) {
        val token = SdkUiHelper.generateJwt(organizationKey, secretKey)
        if (!token.isNullOrEmpty()) {
            loginWithToken(token, context)
        }
    }

    /**
     * Resets the client's auth state (sets the token, logs out, clears the CDN signature) before
     * logging in. A result with a user is stored and starts the data chain. A null user or an
     * error is only logged. context must be non-null, or !! throws.
     */
    private fun loginWithToken(token: String, context: Context?) {
        CloudClient.getInstance().setAuthToken(token)
        CloudClient.getInstance().logOut()
        CloudClient.getInstance().setCdnSignature(null)

        val repository = LoginRepository(context!!)
        repository.setLoginInterface(object : OrgCallback {
            override fun onUserResult(code: Int, user: User?, otpToken: String?) {
                user?.let {
                    storeUserData(it)
                    loadOrganizationData(it)
                }
            }

            override fun onError(message: String?) {
                Timber.e("%s", message)
            }
        })
        repository.loginWithDefaults()
    }

    /**
     * SSO variant of the login. Both teamUrl and token go to loginWithSso. When openHome is true,
     * the home dialog opens instead of loading data, so onLoginSuccess does not run on that path.
     */
    private fun loginAndSetup(
        context: Context?,
        token: String,
        teamUrl: String,
        openHome: Boolean = false
    ) {
        CloudClient.getInstance().setAuthToken(token)
        CloudClient.getInstance().logOut()
        CloudClient.getInstance().setCdnSignature(null)

        val repository = LoginRepository(context!!)
        repository.setLoginInterface(object : OrgCallback {
            override fun onUserResult(code: Int, user: User?, otpToken: String?) {
                user?.let {
                    storeUserData(it)
                    // A server role of exactly "user" switches the session into player mode, which
                    // onWidgetClicked later checks.
                    if ("user" == it.role) {
                        appSessionManager?.setPlayerMode(true)
                    }
                    if (openHome) {
                        currentActivity?.let { activity -> launchHomeDialog(activity) }
                    } else {
                        loadOrganizationData(it)
                    }
                }
            }

            override fun onError(message: String?) {
                Timber.e("%s", message)
            }
        })
        repository.loginWithSso(teamUrl, token)
    }

    /**
     * Keeps the server role in original_role, then replaces role with the app-specific role when
     * an app name is stored. role!! throws if the user has no role. The user is saved with the
     * session-expired flag reset.
     */
    private fun storeUserData(user: User) {
        cdnSignature = user.cdnSignature
        user.original_role = user.role!!
        appSessionManager?.appName?.let {
            user.role = user.getAppRole(it)
        }
        appSessionManager?.setSessionExpired(false)
        appSessionManager?.saveUser(user)
    }

    /**
     * The end of the login chain, reached on both success and failure of the data fetches. It sets
     * the access token, registers the client, notifies that the user is logged in, and then checks
     * the player service and shows the widget on the current activity.
     */
    private fun onLoginSuccess(user: User) {
        clearSavedState()
        if (!appSessionManager!!.isAppClientIdSaved) {
            appSessionManager!!.isAppClientIdSaved = false
        }
        CloudClient.getInstance().setAccessToken(user.accesstoken)
        registerClient()
        CloudClient.getInstance().notifyLoggedIn()
        currentActivity?.let {
            ensurePlayerService(it)
            Handler().postDelayed({ showLauncherWidget(currentActivity) }, 100)
        }
    }

    /**
     * Runs once per session: it returns early once a client id is saved. On a "success" status it
     * saves the id, sets the flag and fetches the secret. Any other status or an error leaves the
     * flag unset, so the next login tries again. Work runs on a new thread and results arrive on
     * the main thread.
     */
    private fun registerClient() {
        if (appSessionManager!!.isAppClientIdSaved) {
            return
        }
        cloud.registerClient(ServerConfig.getClientRegisterUrl())
            ?.subscribeOn(Schedulers.newThread())
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe(object : SingleSubscriber<RegisterClientApiResponse>() {
                override fun onSuccess(response: RegisterClientApiResponse?) {
                    if (response?.status == "success") {
                        appSessionManager!!.saveAppClientId(response.data!!.appClientId)
                        appSessionManager!!.isAppClientIdSaved = true
                        fetchClientSecret()
                    }
                }

                override fun onError(e: Throwable) {
                    Log.e("Error", "Error : " + e.message)
                }
            })
    }

    /**
     * Sends the saved appClientId and stores the returned secret only on a "success" status.
     * Errors are ignored, and nothing retries the request here.
     */
    private fun fetchClientSecret() {
        val body = ClientSecretBody().apply {
            appClientId = appSessionManager!!.appClientId
        }
        cloud.getClientSecret(ServerConfig.getClientSecretUrl(), body)
            ?.subscribeOn(Schedulers.newThread())
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe(object : SingleSubscriber<ClientSecretApiResponse>() {
                override fun onSuccess(response: ClientSecretApiResponse?) {
                    if (response?.status == "success") {
                        appSessionManager!!.saveAppClientSecret(response.data!!.appClientSecret)
                    }
                }

                override fun onError(e: Throwable) {}
            })
    }

    /**
     * Removes repeated reports. For example, pause followed by stop, both reporting background,
     * broadcasts only once.
     */
    private fun setWidgetVisible(context: Context, visible: Boolean) {
        if (widgetVisible == visible) {
            return
        }
        widgetVisible = visible
        broadcastVisibility(context, visible)
    }

    /**
     * Sends a local broadcast with the visibility flag, using the status event name both as the
     * action and as an extra.
     */
    private fun broadcastVisibility(context: Context, isVisible: Boolean) {
        val intent = Intent(Constants.ipsdkAppStatusEvent)
        intent.putExtra(Constants.isAppVisible, isVisible)
        intent.putExtra("event_event", Constants.ipsdkAppStatusEvent)
        AppUtils.sendLocalBroadcast(context, intent)
    }

    /**
     * Covers the SDK's own screens. It also returns true for any activity while the tooltip
     * preview is showing. A null activity counts as excluded only in that preview case.
     */
    private fun isExcludedActivity(activity: Activity?): Boolean {
        return activity is IPSDKHomeDialogActivity
                || activity is IPSDKGuideDetailActivity
                || activity is CropImageActivity
                || activity is IPSDKVideoTrimmerActivity
                || ICSDKTooltipPreviewService.isShowing()
    }


    /**
     * First step of the data chain. Success and failure both continue to loadApplicationData, so a
     * failed fetch does not block login. If currentActivity is null, the chain stops here and
     * onLoginSuccess never runs.
     */
    private fun loadOrganizationData(user: User) {
        currentActivity?.let { activity ->
            activity.let {
                ApiClient.getOrCreateInstance(it)?.setAccessToken(user.accesstoken)
            }
            PlayerSDKUtils.getInstance().getOrganizationData(
                activity,
                user.organizationId,
                user.accesstoken, object : PlayerDataInterface {
                    override fun onDataReceived(data: String) {
                        loadApplicationData(user)
                    }

                    override fun onFailed() {
                        loadApplicationData(user)
                    }
                })
        }
    }

    /**
     * Second step. Like the first, both outcomes lead to onLoginSuccess, and the step is skipped
     * when no activity is current.
     */
    private fun loadApplicationData(user: User) {
        currentActivity?.let { activity ->
            activity.let {
                ApiClient.getOrCreateInstance(it)?.setAccessToken(user.accesstoken)
            }
            PlayerSDKUtils.getInstance().getApplication(
                activity,
                user.organizationId,
                user.accesstoken, object : PlayerDataInterface {
                    override fun onDataReceived(data: String) {
                        onLoginSuccess(user)
                    }

                    override fun onFailed() {
                        onLoginSuccess(user)
                    }
                })
        }
    }

    /**
     * The icon URL is the theme's launcherIcon followed by the stored user's cdnSignature, or by
     * nothing when there is none. Sizes are in dp and are converted to pixels only for the layout
     * params and the positioning.
     */
    private fun setupWidgetIcon(view: View) {
        currentActivity?.let { activity ->
            val launcherPath =
                PlayerSDKUtils.getInstance().getCustomizeTheme(activity).launcherIcon + (appSessionManager?.user?.cdnSignature
                    ?: "")
            val iconType =
                PlayerSDKUtils.getInstance().getCustomizeTheme(activity).widgetIconType
            val size =
                PlayerSDKUtils.getInstance().getCustomizeTheme(activity).widgetSize


            // Default of 200 dp per side, used when the theme gives no size.
            var width = 200
            var height = 200

            // square icons take the first size value for both sides
            if (iconType) {
                width = size.first ?: 200
                height = size.first ?: 200
            } else {
                // For non-square icons each side is overridden on its own, so a missing value
                // keeps the 200 dp default.
                size.first?.let { value -> width = value }
                size.second?.let { value -> height = value }
            }

            // For example, a non-square size of (120, 0) gives 120 by 120 dp.
            if (height == 0) {
                height = width
            }

            val layoutParams = FrameLayout.LayoutParams(
                SdkUiHelper.dpToPixels(activity, width), SdkUiHelper.dpToPixels(activity, height)
            )
            view.layoutParams = layoutParams
            ImageLoader.loadImage(
                activity,
                launcherPath,
                object : ImageLoader.ImageLoadCallback {
                    override fun onLoaded() {
                        // The badge is refreshed only after the icon image has finished loading.
                        updateBinaryIndicator(view, activity)
                    }
                })
            positionLauncherIcon(
                view,
                SdkUiHelper.dpToPixels(activity, width),
                SdkUiHelper.dpToPixels(activity, height)
            )
        }
    }

    /**
     * A non-SSO session with a stored user opens the home dialog directly. Otherwise the session
     * manager is rebuilt from this activity. An SSO session with keys then either re-runs the SSO
     * login (player mode) or opens home. A non-SSO session without a user does nothing.
     */
    private fun onWidgetClicked(activity: Activity, view: View) {
        if (appSessionManager != null) {
            if (appSessionManager!!.user != null && appSessionManager?.isSsoLogin == false) {
                launchHomeDialog(activity)
                return
            }
        }
        appSessionManager = AppSessionManager(activity)
        appSessionManager!!.setCurrentScreen(activity.javaClass.name)
        if (appSessionManager!!.orgKey != null) {
            if (appSessionManager!!.secretKey != null && appSessionManager?.isSsoLogin == true) {
                if (appSessionManager!!.isPlayerMode) {
                    val orgKey = appSessionManager!!.orgKey
                    val secret = appSessionManager!!.secretKey
                    // As in init, the stored orgKey acts as the token and secretKey as the team
                    // URL. openHome receives isSsoLogin, which is true on this branch, so home
                    // opens after login.
                    loginAndSetup(activity, orgKey, secret, appSessionManager!!.isSsoLogin)
                    Toast.makeText(activity, "Initializing", Toast.LENGTH_SHORT).show()
                } else {
                    launchHomeDialog(activity)
                }
            }
        }
    }

    /**
     * Has four gates: a stored user, accessibility enabled, an activity that is not excluded, and
     * no running player service or visible notification. Only when all pass does it ask the player
     * SDK to look for the notification.
     */
    fun ensurePlayerService(activity: Activity?) {
        if (appSessionManager!!.user == null) return
        if (!appSessionManager!!.isAccessibilityEnabled) return
        if (isExcludedActivity(activity)) return
        if (!IPSDKPlayerService.isRunning()
            && !PlayerSDKUtils.getInstance().isPlayerServiceIsRunning
            && !PlayerSDKUtils.getInstance().isNotificationIsVisible
        ) {
            PlayerSDKUtils.getInstance().findNotification(activity!!)
        }
    }

    /**
     * Uses the same four gates as ensurePlayerService, but asks the player SDK to show its tooltip
     * instead.
     */
    fun showPlayerTooltip(activity: Activity?) {
        if (appSessionManager!!.user == null) return
        if (!appSessionManager!!.isAccessibilityEnabled) return
        if (isExcludedActivity(activity)) return
        if (!IPSDKPlayerService.isRunning()
            && !PlayerSDKUtils.getInstance().isPlayerServiceIsRunning
            && !PlayerSDKUtils.getInstance().isNotificationIsVisible
        ) {
            PlayerSDKUtils.getInstance().showTooltip(activity!!)
        }
    }

    fun getActivity(): Activity? {
        return currentActivity
    }

    /**
     * Callers must pass a non-null activity, because the !! on the next line throws for null after
     * the static field has already been set.
     */
    fun setActivity(activity: Activity?) {
        CreatorApplication.currentActivity = activity
        PlayerSDKUtils.getInstance().setCurrentScreen(currentActivity!!)
    }

    /**
     * Inflates a fresh widget on every call. The widget is visible only when no service or
     * notification is active. Any existing widget with the launcher id is removed first, so the
     * start and resume posts leave a single widget. Without a stored user it returns after that
     * removal, and no widget is shown.
     */
    fun showLauncherWidget(activity: Activity?) {
        if (isExcludedActivity(activity)) return
        val view = viewFinder.inflateLauncherView(activity!!)
        if (!IPSDKPlayerService.isRunning() && !IPSDKCreatorService.isServiceRunning()
            && !PlayerSDKUtils.getInstance().isNotificationIsVisible
            && !PlayerSDKUtils.getInstance().isPlayerServiceIsRunning
        ) {
            view!!.visibility = View.VISIBLE
        } else {
            view!!.visibility = View.GONE
        }

        val decorView = activity.window.decorView as ViewGroup
        val existingView = decorView.findViewById<View>(Constants.LAUNCHER_VIEW_ID)
        if (existingView != null) {
            decorView.removeView(existingView)
        }
        if (appSessionManager!!.user == null) return
        // This local ViewFinder shadows the field for the rest of the method.
        val viewFinder = ViewFinder()
        val rect = viewFinder.getScreenBounds(decorView)
        updateBinaryIndicator(view, activity)

        val navBarHeight = SdkUiHelper.getNavigationBarHeight(activity)
        val actionBarSize = SdkUiHelper.getActionBarSize(activity)
        viewFinder.getScreenBounds(view)

        lastScreenRect = rect
        decorView.addView(view)
        setupWidgetIcon(view)

        view.setOnClickListener { onWidgetClicked(activity, it) }
        // The touch handler consumes down, up and move, so the view never produces a click on its
        // own. ACTION_UP triggers the click by calling callOnClick.
        view.setOnTouchListener { v, event ->
            onWidgetTouch(view, rect, actionBarSize, navBarHeight, v, event)
        }
    }

    /**
     * Turns raw touch events into either a bounded drag or a click. The drag state lives in the
     * instance fields, so it carries over between events of one gesture.
     */
    private fun onWidgetTouch(
        view: View, screenRect: Rect, actionBarHeight: Int, navBarHeight: Int,
        touchView: View, event: MotionEvent
    ): Boolean {
        return when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                dragStartViewX = view.x.toInt()
                dragStartViewY = view.y.toInt()
                touchStartRawX = event.rawX
                touchStartRawY = event.rawY
                true
            }

            MotionEvent.ACTION_UP -> {
                var deltaX = (event.rawX - touchStartRawX).toInt()
                var deltaY = (event.rawY - touchStartRawY).toInt()

                // Makes the deltas absolute. For example, -3 becomes 3, and 0 stays 0.
                if (deltaX < 1) {
                    deltaX *= -1
                }
                if (deltaY < 1) {
                    deltaY *= -1
                }

                // a touch that barely moved counts as a click
                if (deltaX < 5 && deltaY < 5) {
                    touchView.callOnClick()
                }
                true
            }

            MotionEvent.ACTION_MOVE -> {
                // For example, a view starting at (100, 400) with the finger moved by (+30, -50)
                // gives (130, 350).
                val potentialNewX = dragStartViewX + (event.rawX - touchStartRawX).toInt()
                val potentialNewY = dragStartViewY + (event.rawY - touchStartRawY).toInt()

                // The move is accepted only when x is between 0 and the screen width minus 155 px,
                // and y is between navBarHeight and the height minus the action bar. A rejected
                // move leaves the view where it was. For example, on a 1080 px wide screen x may
                // reach 925.
                if (potentialNewX >= 0 && potentialNewY <= screenRect.height() - actionBarHeight &&
                    potentialNewY >= navBarHeight && potentialNewX <= screenRect.width() - 155
                ) {
                    lastWidgetX = potentialNewX
                    lastWidgetY = potentialNewY
                    view.x = lastWidgetX.toFloat()
                    view.y = lastWidgetY.toFloat()
                }
                true
            }

            else -> false
        }
    }

    /**
     * Records the current screen before starting the activity. FLAG_ACTIVITY_SINGLE_TOP stops a
     * second copy from being stacked on top of an existing one.
     */
    fun launchHomeDialog(activity: Activity) {
        val intent = Intent(activity, IPSDKHomeDialogActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        appSessionManager!!.setCurrentScreen(activity.javaClass.name)
        activity.startActivity(intent)
    }


    /**
     * The view must contain the badge text view. With accessibility off, the badge and tooltip are
     * hidden. Otherwise the badge's visibility follows the player SDK for currentActivity, and its
     * background is tinted with the theme's badge color. A missing color or a null activity hides
     * it, and Color.parseColor throws on an unparseable color.
     */
    fun updateBinaryIndicator(view: View?, activity: Activity?) {
        val indicatorView =
            view!!.findViewById<AppCompatTextView>(R.id.tv_creator_binaryIndicator)

        if (!appSessionManager!!.isAccessibilityEnabled) {

            indicatorView.visibility = View.GONE

            PlayerSDKUtils.getInstance().hideTooltip(activity!!)
        } else {
            if (PlayerSDKUtils.getInstance().isBinaryIndicatorVisible(currentActivity!!)) {
                indicatorView.visibility = View.VISIBLE
            } else {
                indicatorView.visibility = View.GONE
            }
            if (activity != null) {
                val indicatorColor =
                    PlayerSDKUtils.getInstance().getCustomizeTheme(activity).widgetIconBadgeColor
                if (null != indicatorColor) {
                    val drawable =
                        activity.getDrawable(R.drawable.ipsdk_player_binary_icon)
                    if (drawable != null) {
                        DrawableCompat.wrap(drawable)
                        DrawableCompat.setTint(drawable, Color.parseColor(indicatorColor))
                    }

                    indicatorView.setBackground(drawable)
                } else {
                    indicatorView.visibility = View.GONE
                }
            } else {
                indicatorView.visibility = View.GONE
            }
        }
    }

    /**
     * Does nothing without a current activity. The screen bounds recorded here are also stored in
     * lastScreenRect.
     */
    fun positionLauncherIcon(launcherIcon: View, iconWidth: Int, iconHeight: Int) {
        val activity = currentActivity ?: return

        val decorView = activity.window.decorView as ViewGroup
        val screenRect =
            viewFinder.getScreenBounds(decorView)


        val navBarHeight = SdkUiHelper.getNavigationBarHeight(activity)

        val actionBarSize = SdkUiHelper.getActionBarSize(activity)

        val widgetRect = viewFinder.getScreenBounds(launcherIcon)

        lastScreenRect = screenRect

        val position =
            PlayerSDKUtils.getInstance().getCustomizeTheme(activity).widgetPosition


        // The axis value is serialized and parsed again to turn it into a WidgetIconPos with the
        // four offset fields.
        val positions = Gson().fromJson(
            Gson().toJson(
                PlayerSDKUtils.getInstance()
                    .getCustomizeTheme(activity).widgetAxis
            ), WidgetIconPos::class.java
        )

        // until the icon has been dragged, place it by the configured corner
        if (lastWidgetX == 0 && lastWidgetY == 0) {
            // For example, bottom-right on a 1080 by 2000 px screen with a 150 px icon and offsets
            // of right 20 and bottom 30 gives (910, 1820). The top positions start below
            // navBarHeight. An unknown position uses the bottom-right corner with no offsets.
            when (position) {
                "bottom-right" -> {
                    launcherIcon.x =
                        (screenRect.width() - iconWidth).toFloat() - positions.widgetIconRightPos
                    launcherIcon.y =
                        (screenRect.height() - iconHeight).toFloat() - positions.widgetIconBottomPos
                }

                "top-left" -> {
                    launcherIcon.x = 0f + positions.widgetIconLeftPos
                    launcherIcon.y =
                        navBarHeight.toFloat() + positions.widgetIconTopPos
                }

                "bottom-left" -> {
                    launcherIcon.x = 0f + positions.widgetIconLeftPos
                    launcherIcon.y =
                        (screenRect.height() - iconHeight).toFloat() - positions.widgetIconBottomPos
                }

                "top-right" -> {
                    launcherIcon.x =
                        (screenRect.width() - iconWidth).toFloat() - positions.widgetIconRightPos
                    launcherIcon.y =
                        navBarHeight.toFloat() + positions.widgetIconTopPos
                }

                else -> {
                    launcherIcon.x = (screenRect.width() - iconWidth).toFloat()
                    launcherIcon.y = (screenRect.height() - iconHeight).toFloat()
                }
            }
        } else {
            // A widget that has been dragged keeps its x. If its measured bottom goes past the
            // screen height minus the action bar, y is clamped so the bottom sits at that limit,
            // and the clamped value is stored for the next placement.
            launcherIcon.x = lastWidgetX.toFloat()
            if (widgetRect.bottom > screenRect.height() - actionBarSize) {
                lastWidgetY = screenRect.height() - actionBarSize - widgetRect.height()
                launcherIcon.y = lastWidgetY.toFloat()
            } else {
                launcherIcon.y = lastWidgetY.toFloat()
            }
        }
    }

}
