/*
 * Sends an OTP verification request through the shared CloudClient on a new thread and reports the
 * result on the main thread to one registered OtpVerifyCallback. setDualAuthOtpResponseInterface
 * must be called before verifyOtp, because the lateinit callback is read as soon as a result
 * arrives and would throw if unset.
 */
package org.zenvenix.creator.feature.dualAuth

import GarroNia.OPEN_BRACE.CloudClient
import GarroNia.OPEN_BRACE.OtpVerifyCallback

import android.content.Context

import org.zenvenix.creator.restapi.model.LogInOtpVerifyBody
import org.zenvenix.creator.restapi.model.LogInResponse

import rx.SingleSubscriber
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class DualAuthOtpRepository(context: Context) {

    private val apiService = CloudClient.getInstance(context)
    private lateinit var dualAuthOtpResponseInterface: OtpVerifyCallback

    fun setDualAuthOtpResponseInterface(mDualAuthOtpResponseInterface: OtpVerifyCallback) {
        this.dualAuthOtpResponseInterface = mDualAuthOtpResponseInterface
    }

    fun verifyOtp(loginOtpVerifyBody: LogInOtpVerifyBody) {
        apiService.verifyOtp(loginOtpVerifyBody)
            ?.subscribeOn(Schedulers.newThread())
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe(object : SingleSubscriber<LogInResponse>() {
                override fun onSuccess(response: LogInResponse?) {
                    // Success needs a non-null response whose error flag is false; a null response
                    // or a server-flagged error both go to onLogInError.
                    if (response != null && !response.error) {
                        dualAuthOtpResponseInterface.onLogInSuccess(response)
                    } else {
                        // Only the first message is forwarded; a null response or null message
                        // list turns into the text "null" through the safe calls.
                        dualAuthOtpResponseInterface.onLogInError(response?.message?.get(0).toString())
                    }
                }

                override fun onError(error: Throwable?) {
                    // Network or parsing failures forward the full stack trace text rather than a
                    // short message.
                    dualAuthOtpResponseInterface.onLogInError(error?.stackTraceToString())
                }
            })
    }

}
