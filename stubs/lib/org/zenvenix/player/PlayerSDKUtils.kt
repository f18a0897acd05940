// Stand-in for the player SDK's PlayerSDKUtils (org.zenvenix.player), which can't be had: it fetches the organization and application data from the API; the player's own screens and overlays are left out.
package org.zenvenix.player

import GarroNia.OPEN_BRACE.ServerConfig
import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.gson.Gson
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.zenvenix.creator.restapi.model.AllApplicationApiResponse
import org.zenvenix.creator.restapi.model.organizationSetting.ICSDKOrgCustomizationSettings
import org.zenvenix.creator.restapi.model.organizationSetting.OrganizationApiResponse
import java.io.IOException

class PlayerSDKUtils private constructor() {

    private val httpClient = OkHttpClient()

    /** The settings of the organization last fetched by getOrganizationData. */
    private var organizationSettings: ICSDKOrgCustomizationSettings? = null
    private var currentScreen: String? = null
    private var tooltipScreen: String? = null

    /** The stand-in has no guide playback service. */
    val isPlayerServiceIsRunning = false

    /** The stand-in shows no guide notifications. */
    val isNotificationIsVisible = false

    fun getOrganizationData(activity: Activity, organizationId: String?, accessToken: String?, callback: PlayerDataInterface) {
        val url = apiUrl("/v3/organization")
            .addQueryParameter("organization_id", organizationId)
            .build()
        fetch(url, accessToken, callback) { json ->
            val response = Gson().fromJson(json, OrganizationApiResponse::class.java)
            val organization = response?.data?.organization
            if (response == null || response.error || organization == null) {
                false
            } else {
                organizationSettings = Gson().fromJson(organization.settings, ICSDKOrgCustomizationSettings::class.java)
                true
            }
        }
    }

    /** Fetches the organization's applications for this app (its package name is the mobile app id). */
    fun getApplication(activity: Activity, organizationId: String?, accessToken: String?, callback: PlayerDataInterface) {
        val url = apiUrl("/v3/application/list")
            .addQueryParameter("limit", "100")
            .addQueryParameter("offset", "0")
            .addQueryParameter("organization_id", organizationId)
            .addQueryParameter("type", "android")
            .addQueryParameter("mobile_app_id", activity.packageName)
            .build()
        fetch(url, accessToken, callback) { json ->
            val response = Gson().fromJson(json, AllApplicationApiResponse::class.java)
            response != null && !response.error
        }
    }

    fun getCustomizeTheme(context: Context): CustomizeTheme {
        return CustomizeTheme(organizationSettings, httpClient)
    }

    fun setCurrentScreen(activity: Activity) {
        currentScreen = activity.javaClass.name
    }

    fun showTooltip(activity: Activity) {
        tooltipScreen = activity.javaClass.name
    }

    fun hideTooltip(activity: Activity) {
        if (tooltipScreen == activity.javaClass.name) {
            tooltipScreen = null
        }
    }

    /** The guide-count badge on the widget, as the organization sets it. */
    fun isBinaryIndicatorVisible(activity: Activity): Boolean {
        return organizationSettings?.guideCountOnWidget == true
    }

    fun findNotification(activity: Activity) {
        // no guide notifications in the stand-in: nothing to find
    }

    fun changeAppLanguage(activity: Activity) {
        // the player's own screens, whose language this changes, are not part of the stand-in
    }

    fun showTutorialView(activity: Activity, stepJson: String) {
        // the player's tutorial overlay is not part of the stand-in
    }

    private fun apiUrl(path: String): HttpUrl.Builder {
        return ServerConfig.apiBaseUrl.toHttpUrl().newBuilder(path)!!
    }

    /** GETs the url with the API's headers; hands the body to the callback on the main thread once [accept] takes it. */
    private fun fetch(url: HttpUrl, accessToken: String?, callback: PlayerDataInterface, accept: (String) -> Boolean) {
        val request = Request.Builder().url(url)
            .header("AppKey", ServerConfig.authKey)
            .header("Content-Type", "application/json")
            .header("Accept", "application/json")
        if (accessToken != null) {
            request.header("AccessToken", accessToken)
        }
        val mainThread = Handler(Looper.getMainLooper())
        httpClient.newCall(request.build()).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                mainThread.post { callback.onFailed() }
            }

            override fun onResponse(call: Call, response: Response) {
                val body = try {
                    response.use { if (it.isSuccessful) it.body?.string() else null }
                } catch (e: IOException) {
                    null
                }
                mainThread.post {
                    val accepted = body != null && try {
                        accept(body)
                    } catch (e: RuntimeException) {
                        false
                    }
                    if (accepted) callback.onDataReceived(body!!) else callback.onFailed()
                }
            }
        })
    }

    companion object {
        private val instance = PlayerSDKUtils()

        fun getInstance(): PlayerSDKUtils = instance
    }
}
