/*
 * Sends a tour edit body through the cloud client's editTour call and passes the resulting tour,
 * or an error, to a GuideEditListener. Handling matches tour posting, so a successful edit is also
 * reported through onTourPosted.
 */
package org.zenvenix.creator.feature.postGuide

import GarroNia.OPEN_BRACE.CloudClient
import GarroNia.OPEN_BRACE.GuideEditListener
import android.content.Context
import org.zenvenix.creator.restapi.model.TourEditBody
import org.zenvenix.creator.restapi.model.TourPostApiResponse
import rx.SingleSubscriber
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class GuideEditRepository(context : Context) {

    private val apiClient= CloudClient.getInstance(context)

    /**
     * This field is lateinit, so it must be set through setResponseInterface before editTour's
     * result arrives, or accessing the callback throws.
     */
    private lateinit var guideEditResponseInterface: GuideEditListener

    fun setResponseInterface(mGuideEditResponseInterface: GuideEditListener) {
        this.guideEditResponseInterface = mGuideEditResponseInterface
    }

    fun editTour(tourEditBody: TourEditBody) {

        apiClient
            .editTour(tourEditBody)
            ?.subscribeOn(Schedulers.newThread())
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe(object : SingleSubscriber<TourPostApiResponse>() {

                override fun onSuccess(response: TourPostApiResponse?) {
                    if (response != null && !response.error) {
                        val data = response.data
                        val tour = data?.tour
                        if (data != null && tour != null) {
                            guideEditResponseInterface.onTourPosted(tour)
                        }
                    } else {
                        // A null response is reported as the string "null", because toString is
                        // applied after the safe calls.
                        guideEditResponseInterface.onTourPostError(response?.message?.get(0).toString())
                    }
                }

                override fun onError(error: Throwable?) {
                    // Transport failures report the throwable's message, which may be null.
                    guideEditResponseInterface.onTourPostError(error?.message)
                }
            })
    }
}
