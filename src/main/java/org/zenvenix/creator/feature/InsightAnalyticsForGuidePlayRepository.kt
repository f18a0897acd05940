/*
 * Sends a guide-play analytics body to the push URL from the server config and reports the outcome
 * to a listener set beforehand through setResponseInterface. The request runs on a new thread and
 * its callbacks arrive on the Android main thread.
 */
package org.zenvenix.creator.feature

import android.content.Context
import org.zenvenix.creator.restapi.model.InsightAnalyticsPushClientBody
import org.zenvenix.creator.restapi.model.PushClientApiResponse
import rx.SingleSubscriber
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import GarroNia.OPEN_BRACE.CloudClient
import GarroNia.OPEN_BRACE.PushClientListener
import GarroNia.OPEN_BRACE.ServerConfig

class InsightAnalyticsForGuidePlayRepository(context: Context) {
    private val api: CloudClient = CloudClient.getInstance(context)
    /**
     * Must be set before a push completes, or either callback throws on the uninitialized
     * property.
     */
    private lateinit var insightAnalyticsForGuidePlayResponseInterface: PushClientListener

    fun setResponseInterface(mInsightAnalyticsForGuidePlayResponseInterface: PushClientListener) {
        insightAnalyticsForGuidePlayResponseInterface = mInsightAnalyticsForGuidePlayResponseInterface
    }

    fun pushAnalytics(insightAnalyticsPushClientBody: InsightAnalyticsPushClientBody) {
        api.pushAnalyticsEvent(ServerConfig.getPushUrl(), insightAnalyticsPushClientBody)
            ?.subscribeOn(Schedulers.newThread())
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe(object : SingleSubscriber<PushClientApiResponse>() {
                override fun onSuccess(value: PushClientApiResponse?) {
                    // A null response or a null status fails the comparison, so the listener gets
                    // onError with the text "null".
                    if (value?.status.equals("success")) insightAnalyticsForGuidePlayResponseInterface.onPushClientSuccess(value)
                    else insightAnalyticsForGuidePlayResponseInterface.onError(value?.status.toString())
                }

                override fun onError(error: Throwable?) {
                    // Transport failures pass the full stack trace text rather than only the
                    // message.
                    insightAnalyticsForGuidePlayResponseInterface.onError(error?.stackTraceToString())
                }
            })
    }
}
