/*
 * Sends a tour-unlock request on a new background thread and passes the result to one registered
 * TourUnlockListener on the Android main thread. The tour object and the shouldPublish flag never
 * go to the server. Both are captured by the subscriber and handed back with a successful response
 * so the listener can decide what follows.
 */
package org.zenvenix.creator.feature.guide

import android.content.Context
import GarroNia.OPEN_BRACE.CloudClient
import GarroNia.OPEN_BRACE.TourUnlockListener
import org.zenvenix.creator.restapi.model.TourPostTour
import org.zenvenix.creator.restapi.model.TourUnlockApiResponse
import org.zenvenix.creator.restapi.model.TourUnlockBody
import rx.SingleSubscriber
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

internal class GuideUnlockRepository(context: Context) {

    private val cloudClient = CloudClient.getInstance(context)
    private lateinit var guideUnlockResponseInterface: TourUnlockListener

    fun setResponseInterface(mGuideUnlockResponseInterface: TourUnlockListener) {
        guideUnlockResponseInterface = mGuideUnlockResponseInterface
    }

    /**
     * shouldPublish defaults to false and is only forwarded to onTourUnlocked; this class does not
     * act on it. The listener must be set before this call, because it is a lateinit field read in
     * the callbacks.
     */
    fun unlockTour(tourPostTour: TourPostTour, tourUnlockBody: TourUnlockBody, shouldPublish: Boolean = false) {
        cloudClient.unlockTour(tourUnlockBody)
            ?.subscribeOn(Schedulers.newThread())
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe(object :
                SingleSubscriber<TourUnlockApiResponse>() {

                override fun onSuccess(value: TourUnlockApiResponse?) {
                    if (value != null && !value.error) {
                        guideUnlockResponseInterface.onTourUnlocked(
                            value,
                            tourPostTour,
                            shouldPublish
                        )
                    } else {
                        guideUnlockResponseInterface.onError(value?.message?.get(0).toString())
                    }
                }

                override fun onError(error: Throwable?) {
                    // A transport failure reports the full stack trace text rather than just the
                    // message.
                    guideUnlockResponseInterface.onError(error?.stackTraceToString())
                }
            })
    }
}
