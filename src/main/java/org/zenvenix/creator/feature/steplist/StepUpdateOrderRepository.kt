/*
 * Sends a new step order to the backend and reports the result to a StepUpdateListener. The
 * request runs on a new thread, and the result arrives on the Android main thread. The listener
 * must be set with setResponseInterface before then, because it is a lateinit property.
 */
package org.zenvenix.creator.feature.steplist

import GarroNia.OPEN_BRACE.CloudClient
import GarroNia.OPEN_BRACE.StepUpdateListener

import android.content.Context

import org.zenvenix.creator.restapi.model.StepUpdateOrderApiResponse
import org.zenvenix.creator.restapi.model.StepUpdateOrderBody

import rx.SingleSubscriber
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class StepUpdateOrderRepository(context: Context) {
    private val api = CloudClient.getInstance(context)

    private lateinit var stepUpdateOrderResponseInterface: StepUpdateListener

    fun setResponseInterface(mStepUpdateOrderResponseInterface: StepUpdateListener){
        this.stepUpdateOrderResponseInterface = mStepUpdateOrderResponseInterface
    }

    fun updateStepOrder(
        stepUpdateOrderBody: StepUpdateOrderBody
    ) {
        api.updateStepOrder(stepUpdateOrderBody)?.subscribeOn(Schedulers.newThread())
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe(object : SingleSubscriber<StepUpdateOrderApiResponse>() {
                override fun onSuccess(response: StepUpdateOrderApiResponse?) {
                    // Only an error flag equal to false counts as success. A null response or any
                    // other flag value sends the first message entry to onError.
                    if (response != null && response.error == false) {
                        stepUpdateOrderResponseInterface.onStepUpdated(response)
                    }
                    else {
                        stepUpdateOrderResponseInterface.onError(response?.message?.get(0).toString())
                    }
                }

                override fun onError(error: Throwable?) {
                    // Failures pass the full stack trace text, not just the message.
                    stepUpdateOrderResponseInterface.onError(error?.stackTraceToString())
                }
            })
    }
}
