// Stand-in for the player SDK's LogGuideEvent (org.zenvenix.player.feature.insights), which can't be had: it collects guide-search events and pushes them to the insights API.
package org.zenvenix.player.feature.insights

import GarroNia.OPEN_BRACE.InsightAnalyticsHelper
import GarroNia.OPEN_BRACE.ServerConfig
import android.app.Activity
import com.google.gson.Gson
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.zenvenix.creator.restapi.model.InsightAnalyticsPushClientBody
import org.zenvenix.creator.util.AppSessionManager
import java.io.IOException

class LogGuideEvent(private val activity: Activity) {

    private val events = ArrayList<InsightAnalyticsPushClientBody>()

    /** Records one search: its text, the number of results and whether a result was opened. */
    fun collectSearchEvent(query: String?, results: String, viewResults: Boolean, userKey: String?) {
        val now = System.currentTimeMillis()
        InsightAnalyticsHelper.ensureInstance()?.buildSearchBody(
            AppSessionManager(activity), activity, query, results.toIntOrNull() ?: 0, viewResults,
            null, null, now, now, "mi_search"
        )?.let { events.add(it) }
    }

    /** Sends the searches collected so far to the insights push URL. */
    fun pushSearchInsights() {
        if (events.isEmpty()) return
        val accessToken = AppSessionManager(activity).user?.accesstoken
        for (event in events) {
            val request = Request.Builder().url(ServerConfig.getPushUrl())
                .header("AppKey", ServerConfig.authKey)
                .header("Accept", "application/json")
                .post(Gson().toJson(event).toRequestBody("application/json".toMediaType()))
            if (accessToken != null) {
                request.header("AccessToken", accessToken)
            }
            httpClient.newCall(request.build()).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {}

                override fun onResponse(call: Call, response: Response) {
                    response.close()
                }
            })
        }
        events.clear()
    }

    private companion object {
        val httpClient = OkHttpClient()
    }
}
