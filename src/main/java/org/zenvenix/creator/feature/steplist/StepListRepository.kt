/*
 * Fetches a tour by its key and language and passes its TourPostTour to a TourPostCallback. The
 * request runs on a new thread, and the result is delivered on the Android main thread. Each
 * response leads to one of three outcomes: a tour, the onTourCompleted signal chosen by a
 * particular code, or an error.
 */
package org.zenvenix.creator.feature.steplist

import GarroNia.OPEN_BRACE.CloudClient
import GarroNia.OPEN_BRACE.TourPostCallback

import android.content.Context

import org.zenvenix.creator.restapi.model.TourApiResponse
import org.zenvenix.creator.restapi.model.TourData
import org.zenvenix.creator.restapi.model.TourPostTour

import rx.SingleSubscriber
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class StepListRepository(context: Context) {

    private val api = CloudClient.getInstance(context)
    private lateinit var stepListResponseInterface: TourPostCallback

    fun setResponseInterface(stepListResponseInterface: TourPostCallback){
        this.stepListResponseInterface = stepListResponseInterface
    }

    fun fetchStepList(tourId: String, language: String?) {
        api.getTourByKey(tourId,language)?.subscribeOn(Schedulers.newThread())
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe(object : SingleSubscriber<TourApiResponse>() {
                override fun onSuccess(response: TourApiResponse?) {
                    // Even without the error flag, the fetch fails when data or its tour is null.
                    // In that case the first message entry, which may be null, goes to onError.
                    if (response != null && !response.error) {
                        var data: TourData? = response.data
                        val tour: TourPostTour? = data?.tour
                        if (data != null && tour != null) {
                            stepListResponseInterface.onTourPosted(tour)
                        } else stepListResponseInterface.onError(response.message?.get(0))
                    }
                    else if(response?.code == 1007) {
                        stepListResponseInterface.onTourCompleted()
                    }
                    else {
                        stepListResponseInterface.onError(response?.message?.get(0).toString())
                    }
                }

                override fun onError(error: Throwable?) {
                    stepListResponseInterface.onError(error?.message)
                }
            })
    }
}
