/*
 * Sends a tour-publish request and routes the result to one registered TourPublishListener,
 * following the same pattern as the delete flow. The work is subscribed on a new thread and
 * observed on the Android main thread. Success means a non-null response whose error flag is
 * false; anything else reaches onError.
 */
package org.zenvenix.creator.feature.guide

import android.content.Context
import GarroNia.OPEN_BRACE.CloudClient
import GarroNia.OPEN_BRACE.TourPublishListener
import org.zenvenix.creator.restapi.model.TourPostTour
import org.zenvenix.creator.restapi.model.TourPublishApiResponse
import org.zenvenix.creator.restapi.model.TourPublishBody
import rx.SingleSubscriber
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

internal class GuidePublishRepository(context: Context) {

    private val cloudClient = CloudClient.getInstance(context)
    /**
     * This field is read only inside the subscriber callbacks. setResponseInterface must therefore
     * run before the response arrives, or Kotlin throws for an uninitialized lateinit property.
     */
    private lateinit var guidePublishResponseInterface: TourPublishListener

    fun setResponseInterface(mGuidePublishResponseInterface: TourPublishListener) {
        guidePublishResponseInterface = mGuidePublishResponseInterface
    }

    fun publishTour(tourPostTour: TourPostTour, tourPublishBody: TourPublishBody) {
        cloudClient.publishTour(tourPublishBody)
            ?.subscribeOn(Schedulers.newThread())
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe(object :
                SingleSubscriber<TourPublishApiResponse>() {

                override fun onSuccess(value: TourPublishApiResponse?) {
                    if (value != null && !value.error) {
                        guidePublishResponseInterface.onTourPublished(
                            value,
                            tourPostTour
                        )
                    } else {
                        // For a null response this passes the string "null", since toString on a
                        // null receiver returns that text.
                        guidePublishResponseInterface.onError(value?.message?.get(0).toString())
                    }
                }

                override fun onError(error: Throwable?) {
                    guidePublishResponseInterface.onError(error?.stackTraceToString())
                }
            })
    }
}
