/*
 * Pushes an insight analytics event body to the push URL from ServerConfig and reports the result
 * to a PushClientListener. The request runs on a new thread, and its result is delivered on the
 * Android main thread. The Subscription returned by subscribe is not kept, so a request cannot be
 * cancelled from here.
 */
package org.zenvenix.creator.feature.profile

import GarroNia.OPEN_BRACE.CloudClient
import GarroNia.OPEN_BRACE.PushClientListener
import GarroNia.OPEN_BRACE.ServerConfig

import android.content.Context

import org.zenvenix.creator.restapi.model.InsightAnalyticsPushClientBody
import org.zenvenix.creator.restapi.model.PushClientApiResponse

import rx.SingleSubscriber
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class InsightAnalyticsForLogoutRepository(context: Context) {
    private val api = CloudClient.getInstance(context)
    private lateinit var insightAnalyticsForLogoutResponseInterface: PushClientListener

    fun setResponseInterface(mInsightAnalyticsForLogoutResponseInterface: PushClientListener){
        this.insightAnalyticsForLogoutResponseInterface = mInsightAnalyticsForLogoutResponseInterface
    }

    fun pushInsightAnalytics(insightAnalyticsPushClientBody: InsightAnalyticsPushClientBody) {
        api.pushAnalyticsEvent(
            ServerConfig.getPushUrl(), insightAnalyticsPushClientBody
        )
            ?.subscribeOn(Schedulers.newThread())?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe(object : SingleSubscriber<PushClientApiResponse>() {
                override fun onSuccess(response: PushClientApiResponse?) {
                    // Success requires the status to equal the exact string "success". Any other
                    // status, or a null response, goes to onError with the status converted to
                    // text.
                    if (response != null && response.status == "success") {
                        insightAnalyticsForLogoutResponseInterface.onPushClientSuccess(response)
                    }
                    else {
                        insightAnalyticsForLogoutResponseInterface.onError(response?.status.toString())
                    }
                }

                override fun onError(error: Throwable?) {
                    // Failures pass the whole stack trace as text, not only the message.
                    insightAnalyticsForLogoutResponseInterface.onError(error?.stackTraceToString())
                }
            })
    }

}
