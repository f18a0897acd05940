/*
 * Posts a new tour body through the cloud client and passes the created tour, or an error message,
 * to a registered GuideResponseListener. setResponseInterface has to run before the request
 * completes, because the listener field is lateinit. Results are observed on the Android main
 * thread, while the call itself runs on a new thread.
 */
package org.zenvenix.creator.feature.postGuide

import GarroNia.OPEN_BRACE.CloudClient
import GarroNia.OPEN_BRACE.GuideResponseListener
import android.content.Context
import org.zenvenix.creator.restapi.model.TourPostApiResponse
import org.zenvenix.creator.restapi.model.TourPostBody
import rx.SingleSubscriber
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class GuideDataRepository(context : Context) {

    private val apiClient= CloudClient.getInstance(context)

    private lateinit var guideDataResponseInterface: GuideResponseListener

    fun setResponseInterface(guideResponseInterface: GuideResponseListener) {
        this.guideDataResponseInterface = guideResponseInterface
    }

    fun submitTour(body: TourPostBody?) {

        // If createTour returns null, the safe calls skip the subscription, so no result is ever
        // delivered.
        apiClient
            .createTour(body)
            ?.subscribeOn(Schedulers.newThread())
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe(object : SingleSubscriber<TourPostApiResponse>() {

                override fun onSuccess(response: TourPostApiResponse?) {
                    // onTourPosted fires only when the response has no error flag and carries both
                    // data and a tour. A successful response that lacks either one reaches neither
                    // callback.
                    if (response != null && !response.error) {
                        val data = response.data
                        val tour = data?.tour
                        if (data != null && tour != null) {
                            guideDataResponseInterface.onTourPosted(tour)
                        }
                    } else {
                        guideDataResponseInterface.onTourPostError(response?.message?.get(0).toString())
                    }
                }

                override fun onError(error: Throwable?) {
                    guideDataResponseInterface.onTourPostError(error?.message)
                }
            })
    }
}
