/*
 * Asks the server to send the OTP again through the shared CloudClient, running the call on a new
 * thread and delivering the result on the main thread to one ResendOtpCallback. The callback has
 * to be set with setDualAuthResendOtpResponseInterface first, since the lateinit field is read
 * only when a result comes back.
 */
package org.zenvenix.creator.feature.dualAuth

import GarroNia.OPEN_BRACE.CloudClient
import GarroNia.OPEN_BRACE.ResendOtpCallback

import android.content.Context

import org.zenvenix.creator.restapi.model.LogInResendOtpVerifyBody
import org.zenvenix.creator.restapi.model.LogInResponse

import rx.SingleSubscriber
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class DualAuthResendOtpRepository(context: Context) {

    private val apiService = CloudClient.getInstance(context)
    private lateinit var dualAuthResendOtpResponseInterface: ResendOtpCallback

    fun setDualAuthResendOtpResponseInterface(mDualAuthOtpResponseInterface: ResendOtpCallback) {
        this.dualAuthResendOtpResponseInterface = mDualAuthOtpResponseInterface
    }


    fun resendOtp(logInResendOtpVerifyBody: LogInResendOtpVerifyBody) {
        apiService.resendVerifyOtp(logInResendOtpVerifyBody)
            ?.subscribeOn(Schedulers.newThread())
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe(object : SingleSubscriber<LogInResponse>() {
                override fun onSuccess(response: LogInResponse?) {
                    // Counts as sent only when the response exists and its error flag is false.
                    if (response != null && !response.error) {
                        dualAuthResendOtpResponseInterface.onOtpSent(response)
                    } else {
                        // Forwards just the first server message; if the response or its message
                        // list is null the callback receives the string "null".
                        dualAuthResendOtpResponseInterface.onOtpError(response?.message?.get(0).toString())
                    }
                }

                override fun onError(error: Throwable?) {
                    // The whole stack trace string is passed on as the error text.
                    dualAuthResendOtpResponseInterface.onOtpError(error?.stackTraceToString())
                }
            })
    }
}
