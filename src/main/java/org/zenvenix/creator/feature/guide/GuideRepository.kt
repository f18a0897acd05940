/*
 * Loads tour lists from the server through two endpoints and reports them to one registered
 * ToursLoadListener. Both methods share the same response handling: a successful response becomes
 * a list for onToursLoaded, a response carrying code 1007 triggers onSessionExpired, and any other
 * failure reaches onError. Requests run on a new thread and callbacks arrive on the Android main
 * thread. setResponseInterface must be called first, because the listener field is lateinit.
 */
package org.zenvenix.creator.feature.guide

import android.content.Context
import GarroNia.OPEN_BRACE.CloudClient
import GarroNia.OPEN_BRACE.ToursLoadListener
import org.zenvenix.creator.restapi.model.GuideRequestData
import org.zenvenix.creator.restapi.model.TourListApiObject
import rx.SingleSubscriber
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

internal class GuideRepository(context: Context) {

    private val cloudClient = CloudClient.getInstance(context)
    private lateinit var guideResponseInterface: ToursLoadListener

    fun setResponseInterface(guideResponseInterface: ToursLoadListener) {
        this.guideResponseInterface = guideResponseInterface
    }

    fun loadTours(guideRequestData: GuideRequestData) {
        cloudClient.getTourList(guideRequestData)
            ?.subscribeOn(Schedulers.newThread())
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe(object :
                SingleSubscriber<TourListApiObject?>() {

                override fun onSuccess(value: TourListApiObject?) {
                    // The error flag is checked before the code. A response with error false and
                    // code 1007 therefore still goes to onToursLoaded.
                    if (value != null && !value.error) {
                        // orEmpty turns a missing data object or tours list into an empty list, so
                        // the listener always receives a non-null list.
                        guideResponseInterface.onToursLoaded(value.data?.tours.orEmpty())
                    } else if(value?.code == 1007) {
                        // response code 1007: the session has expired
                        guideResponseInterface.onSessionExpired()
                    }  else {
                        guideResponseInterface.onError(value?.message?.get(0).toString())
                    }
                }

                override fun onError(error: Throwable?) {
                    // Unlike the delete, publish and unlock repositories, a transport failure here
                    // reports only the throwable's message, which may be null, rather than a stack
                    // trace.
                    guideResponseInterface.onError(error?.message)
                }
            })
    }

    fun loadToursForGuide(guideRequestData: GuideRequestData) {
        cloudClient.getTourListForGuide(guideRequestData)
            ?.subscribeOn(Schedulers.newThread())
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe(object :
                SingleSubscriber<TourListApiObject?>() {

                override fun onSuccess(value: TourListApiObject?) {
                    if (value != null && !value.error) {
                        guideResponseInterface.onToursLoaded(value.data?.tours.orEmpty())
                    } else if(value?.code == 1007) {
                        // response code 1007: the session has expired
                        guideResponseInterface.onSessionExpired()
                    } else {
                        guideResponseInterface.onError(value?.message?.get(0).toString())
                    }
                }

                override fun onError(error: Throwable?) {
                    guideResponseInterface.onError(error?.message)
                }
            })
    }
}
