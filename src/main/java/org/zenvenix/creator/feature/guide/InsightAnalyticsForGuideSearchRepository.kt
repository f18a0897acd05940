/*
 * Posts an analytics event to the push URL from ServerConfig and reports the result to one
 * registered PushResponseCallback. The call runs on a new background thread, and results arrive on
 * the Android main thread. Unlike the tour repositories, success is judged by the response's
 * status text rather than an error flag. A transport failure never reaches the callback; it is
 * only logged, and only when debug logging is on.
 */
package org.zenvenix.creator.feature.guide

import android.content.Context
import GarroNia.OPEN_BRACE.CloudClient
import GarroNia.OPEN_BRACE.PushResponseCallback
import GarroNia.OPEN_BRACE.SdkUiHelper
import GarroNia.OPEN_BRACE.ServerConfig
import org.zenvenix.creator.restapi.model.InsightAnalyticsPushClientBody
import org.zenvenix.creator.restapi.model.PushClientApiResponse
import rx.SingleSubscriber
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import timber.log.Timber

internal class InsightAnalyticsForGuideSearchRepository(context: Context) {

    private val cloudClient = CloudClient.getInstance(context)
    private lateinit var insightAnalyticsForGuideSearchResponseInterface: PushResponseCallback

    fun setResponseInterface(mInsightAnalyticsForGuideSearchResponseInterface: PushResponseCallback) {
        insightAnalyticsForGuideSearchResponseInterface = mInsightAnalyticsForGuideSearchResponseInterface
    }

    fun pushAnalyticsEvent(insightAnalyticsPushClientBody: InsightAnalyticsPushClientBody) {
        cloudClient.pushAnalyticsEvent(
            ServerConfig.getPushUrl(),
            insightAnalyticsPushClientBody
        )
            ?.subscribeOn(Schedulers.newThread())
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe(object :
                SingleSubscriber<PushClientApiResponse?>() {

                override fun onSuccess(value: PushClientApiResponse?) {
                    // The comparison is exact and case-sensitive. Any other status, or a null
                    // response, goes to onError with the status text, or "null" when absent.
                    if (value != null && value.status == "success") {
                        insightAnalyticsForGuideSearchResponseInterface.onPushResponse(value)
                    } else {
                        insightAnalyticsForGuideSearchResponseInterface.onError(value?.status.toString())
                    }
                    // This is logged at error level after both branches, so it fires for every
                    // response regardless of outcome.
                    Timber.e("Push Event Response -- ${value?.status}")
                }

                override fun onError(error: Throwable?) {
                    if(SdkUiHelper.debugLogging) {
                        Timber.e("Push Event Error -- ${error?.message}")
                    }
                }
            })
    }
}
