/*
 * Requests a password reset email through the shared CloudClient, off the main thread, and reports
 * success or failure on the main thread to one ForgotPasswordCallback.
 * setForgotPasswordResponseInterface must run before requestPasswordReset, because the lateinit
 * callback is read when the result arrives.
 */
package org.zenvenix.creator.feature.forgotPassword

import GarroNia.OPEN_BRACE.CloudClient
import GarroNia.OPEN_BRACE.ForgotPasswordCallback

import android.content.Context

import org.zenvenix.creator.restapi.model.ForgotPasswordResponse

import rx.SingleSubscriber
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class ForgotPasswordRepository(context: Context) {

    private val apiService = CloudClient.getInstance(context)
    private lateinit var forgotPasswordResponseInterface: ForgotPasswordCallback

    fun setForgotPasswordResponseInterface(mForgotPasswordResponseInterface: ForgotPasswordCallback) {
        this.forgotPasswordResponseInterface = mForgotPasswordResponseInterface
    }

    fun requestPasswordReset(email: String) {
        apiService.forgotPassword(email)
            ?.subscribeOn(Schedulers.newThread())
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe(object : SingleSubscriber<ForgotPasswordResponse>() {
                override fun onSuccess(response: ForgotPasswordResponse?) {
                    // A reset counts as successful only for a non-null response with error false.
                    if (response != null && !response.error) {
                        forgotPasswordResponseInterface.onForgotPasswordSuccess(response)
                    } else {
                        // The first server message is forwarded; a missing response or message
                        // list becomes the text "null".
                        forgotPasswordResponseInterface.onForgotPasswordError(response?.message?.get(0).toString())
                    }
                }

                override fun onError(error: Throwable?) {
                    // Transport failures hand over the full stack trace text.
                    forgotPasswordResponseInterface.onForgotPasswordError(error?.stackTraceToString())
                }
            })
    }
}
