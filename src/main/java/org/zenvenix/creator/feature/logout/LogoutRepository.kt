/*
 * Calls the server's logout endpoint and reports the outcome to a listener that must be set first
 * with setLogoutInterface. The request runs on a background thread and results are delivered on
 * the main thread.
 */
package org.zenvenix.creator.feature.logout

import android.content.Context
import GarroNia.OPEN_BRACE.CloudClient
import GarroNia.OPEN_BRACE.LogoutListener
import org.zenvenix.creator.restapi.model.LogoutResponse
import rx.SingleSubscriber
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class LogoutRepository(context: Context) {

    private val apiService = CloudClient.getInstance(context)
    private lateinit var mLogoutInterface: LogoutListener

    fun setLogoutInterface(logoutInterface: LogoutListener) {
        this.mLogoutInterface = logoutInterface
    }

    fun logout() {

        apiService.logOut()
            ?.subscribeOn(Schedulers.newThread())
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe(object : SingleSubscriber<LogoutResponse>() {
                override fun onSuccess(value: LogoutResponse?) {
                    // A null reply reaches no listener method at all.
                    if (value != null) {
                        when {
                            // The error flag alone picks between the two outcomes, and the reply's
                            // code is not checked.
                            !value.error -> mLogoutInterface.onLoggedOut()
                            else -> mLogoutInterface.onLogoutFailed()
                        }
                    }

                }

                override fun onError(error: Throwable?) {
                    // Network or parsing failures go to a separate callback, which receives the
                    // throwable's message and may receive null.
                    mLogoutInterface.onLogoutError(error?.message)
                }
            })
    }



}
