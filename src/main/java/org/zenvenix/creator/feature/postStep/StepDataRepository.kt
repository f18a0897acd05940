/*
 * Sends a step to the backend, either as a new post or as an update, and reports the outcome to a
 * StepCallback. Both requests run on a new thread and deliver their results on the Android main
 * thread. There, a non-null response whose error flag is false goes to onStepPosted, and anything
 * else goes to onError. setResponseInterface must run before a response arrives, because the
 * callback is a lateinit property.
 */
package org.zenvenix.creator.feature.postStep

import GarroNia.OPEN_BRACE.CloudClient
import GarroNia.OPEN_BRACE.StepCallback

import android.content.Context

import org.zenvenix.creator.restapi.model.StepPostApiResponse
import org.zenvenix.creator.restapi.model.StepPostBody

import rx.SingleSubscriber
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class StepDataRepository(context: Context) {

    private val api = CloudClient.getInstance(context)
    /**
     * Holds only the subscription from the latest postStep or updateStep call; each call replaces
     * it, so unsubscribe cancels that one alone.
     */
    private var mSubscription: Subscription? = null
    private lateinit var stepDataResponseInterface: StepCallback

    fun setResponseInterface(stepListResponseInterface: StepCallback){
        this.stepDataResponseInterface = stepListResponseInterface
    }

    //Post step, check response for error flag
    fun postStep(body: StepPostBody?) {

        mSubscription = api.postSteps(body)?.subscribeOn(Schedulers.newThread())?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe(object : SingleSubscriber<StepPostApiResponse>() {
                override fun onSuccess(response: StepPostApiResponse?) {
                    if (response != null && !response.error) {
                        stepDataResponseInterface.onStepPosted(response)
                    } else
                        stepDataResponseInterface.onError(response?.message?.get(0).toString())
                }

                override fun onError(error: Throwable?) {
                    // A failed request passes only the throwable's message, which may be null.
                    stepDataResponseInterface.onError(error?.message)
                }
            })!!
    }

    //Update an existing step, check response for error flag
    fun updateStep(body: StepPostBody?) {

        mSubscription =
            api.updateStep(body)?.subscribeOn(Schedulers.newThread())?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribe(object : SingleSubscriber<StepPostApiResponse>() {
                    override fun onSuccess(response: StepPostApiResponse?) {
                        if (response != null && !response.error) {
                            stepDataResponseInterface.onStepPosted(response)
                        } else
                            stepDataResponseInterface.onError(response?.message?.get(0).toString())
                    }

                    override fun onError(error: Throwable?) {
                        stepDataResponseInterface.onError(error?.message)
                    }
                })!!
    }

    fun unsubscribe() {
        // Does nothing when no request has been made yet or the subscription is already
        // unsubscribed.
        mSubscription?.let { if (!it.isUnsubscribed) it.unsubscribe() }
    }

}
