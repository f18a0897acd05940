/*
 * Sends a tour-delete request to the server and reports the outcome to one registered
 * TourCallback. The request runs on a new background thread, and both callbacks are delivered on
 * the Android main thread, so the listener may update UI directly. Callers must call
 * setResponseInterface before deleteTour, because the listener is a lateinit field that is read
 * only when the response arrives.
 */
package org.zenvenix.creator.feature.guide

import android.content.Context
import GarroNia.OPEN_BRACE.CloudClient
import GarroNia.OPEN_BRACE.TourCallback
import org.zenvenix.creator.restapi.model.TourDeleteApiResponse
import org.zenvenix.creator.restapi.model.TourDeleteBody
import org.zenvenix.creator.restapi.model.TourPostTour
import rx.SingleSubscriber
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

internal class GuideDeleteRepository(context: Context) {

    private val cloudClient = CloudClient.getInstance(context)
    private lateinit var guideDeleteResponseInterface: TourCallback

    fun setResponseInterface(mGuideDeleteResponseInterface: TourCallback) {
        guideDeleteResponseInterface = mGuideDeleteResponseInterface
    }

    fun deleteTour(tourPostTour: TourPostTour, tourDeleteBody: TourDeleteBody) {
        // Only tourDeleteBody goes to the server. tourPostTour is captured and handed back on
        // success so the caller knows which tour the response belongs to. If the client returns
        // null, the safe calls skip subscription and no callback ever fires.
        cloudClient.deleteTour(tourDeleteBody)
            ?.subscribeOn(Schedulers.newThread())
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe(object :
                SingleSubscriber<TourDeleteApiResponse>() {

                override fun onSuccess(value: TourDeleteApiResponse?) {
                    if (value != null && !value.error) {
                        guideDeleteResponseInterface.onTourDeleted(
                            value,
                            tourPostTour
                        )
                    } else {
                        guideDeleteResponseInterface.onError(value?.message?.get(0).toString())
                    }
                }

                override fun onError(error: Throwable?) {
                    guideDeleteResponseInterface.onError(error?.stackTraceToString())
                }
            })
    }
}
