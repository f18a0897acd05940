/*
 * Asks the backend to delete a step and reports the outcome to a StepDeleteListener. The request
 * runs on a new thread, and the result is delivered on the Android main thread. The listener must
 * be set through setResponseInterface before a response arrives.
 */
package org.zenvenix.creator.feature.steplist

import GarroNia.OPEN_BRACE.CloudClient
import GarroNia.OPEN_BRACE.StepDeleteListener

import android.content.Context

import org.zenvenix.creator.restapi.model.StepDeleteApiResponse
import org.zenvenix.creator.restapi.model.StepDeleteBody

import rx.SingleSubscriber
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class StepDeleteRepository(context: Context) {
    private val api = CloudClient.getInstance(context)

    private lateinit var stepDeleteResponseInterface: StepDeleteListener

    fun setResponseInterface(mStepDeleteResponseInterface: StepDeleteListener){
        this.stepDeleteResponseInterface = mStepDeleteResponseInterface
    }

    /**
     * step_id is not sent with the request; it is only handed back through onStepDeleted, so the
     * listener receives the id of the removed step.
     */
    fun deleteStep(step_id: String, stepDeleteBody: StepDeleteBody) {
        api.deleteStep(stepDeleteBody)?.subscribeOn(Schedulers.newThread())
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe(object : SingleSubscriber<StepDeleteApiResponse>() {
                override fun onSuccess(response: StepDeleteApiResponse?) {
                    // A non-null response with error false counts as success; otherwise the first
                    // message entry goes to onError.
                    if (response != null && !response.error) {
                        stepDeleteResponseInterface.onStepDeleted(response, step_id)
                    }
                    else {
                        stepDeleteResponseInterface.onError(response?.message?.get(0).toString())
                    }
                }

                override fun onError(error: Throwable?) {
                    stepDeleteResponseInterface.onError(error?.stackTraceToString())
                }
            })
    }
}
