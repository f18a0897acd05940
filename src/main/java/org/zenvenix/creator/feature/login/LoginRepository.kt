/*
 * Sends login requests to the server and turns each reply into exactly one listener call. The
 * reply can be a second-factor request, an organization list, a logged-in user, or an error. Each
 * request runs on a new background thread and its result comes back on the Android main thread.
 * The listener is stored once with setLoginInterface and is shared by all three login methods, so
 * it must be set before any of them is called.
 */
package org.zenvenix.creator.feature.login

import android.content.Context
import GarroNia.OPEN_BRACE.CloudClient
import GarroNia.OPEN_BRACE.OrgCallback
import org.zenvenix.creator.restapi.model.LogInBody
import org.zenvenix.creator.restapi.model.LogInResponse
import org.zenvenix.creator.restapi.model.SSOLoginBody
import rx.SingleSubscriber
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class LoginRepository(context: Context) {

    private val apiService = CloudClient.getInstance(context)
    /**
     * This is lateinit, so a result arriving before setLoginInterface has been called throws
     * UninitializedPropertyAccessException on the main thread.
     */
    private lateinit var loginResponseInterface: OrgCallback
    // Response code asking for the second factor; the login answer carries the OTP token
    private val dualAuthRequiredCode = 1015

    fun setLoginInterface(loginResponseInterface: OrgCallback) {
        this.loginResponseInterface = loginResponseInterface
    }

    fun login(logInBody: LogInBody) {

        // The safe calls mean that if logIn returns null, nothing is subscribed and the listener
        // never hears back.
        apiService.logIn(logInBody)
            ?.subscribeOn(Schedulers.newThread())
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe(object : SingleSubscriber<LogInResponse>() {
                override fun onSuccess(value: LogInResponse?) {
                    // The checks run in order, and the second-factor check comes first. A reply
                    // with code 1015 that also carries orgs goes to the OTP branch, and only its
                    // token is passed on.
                    if (value != null && !value.error && value.code == dualAuthRequiredCode) {
                        value.data?.let {
                            loginResponseInterface.onUserResult(value.code, null, it.token)
                        }
                    } else if (value != null && !value.error && (value.data?.orgs != null)) {
                        value.data?.orgs?.let {
                            loginResponseInterface.onOrgListLoaded(it)
                        }
                    } else if (value != null && !value.error) {
                        // A successful reply with neither the second-factor code nor orgs passes
                        // the user, which may be null, together with a null token.
                        loginResponseInterface.onUserResult(value.code, value.data?.user, null)
                    }else{
                        // This branch covers a null reply or a set error flag. Only the first
                        // server message is sent, and it is null when the list is empty or the
                        // reply is null.
                        loginResponseInterface.onError(value?.message?.firstOrNull())
                    }
                }
                override fun onError(error: Throwable?) {
                    // Transport or parsing failures arrive here instead of onSuccess, and the
                    // throwable's message may be null.
                    loginResponseInterface.onError(error?.message)
                }
            })
    }
    /**
     * Sends a fixed body to logInChecked. The result has only two outcomes, a user or an error,
     * and there is no second-factor or organization-list branch.
     */
    fun loginWithDefaults() {
        val logInBody = LogInBody()
        logInBody.email_id = ""
        logInBody.password = ""
        logInBody.keep_login = "0"
        logInBody.token = "string"
        apiService.logInChecked(logInBody)
            ?.subscribeOn(Schedulers.newThread())
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe(object : SingleSubscriber<LogInResponse>() {
                override fun onSuccess(value: LogInResponse?) {

                    if (value != null && !value.error) {
                        loginResponseInterface.onUserResult(value.code, value.data?.user, null)
                    }else{
                        loginResponseInterface.onError(value?.message?.firstOrNull())
                    }
                }
                override fun onError(error: Throwable?) {
                    loginResponseInterface.onError(error?.message)
                }
            })
    }
    /**
     * The team URL goes in the request body while the token is passed as a separate argument to
     * ssoLogIn. The result is handled with the same two outcomes as loginWithDefaults.
     */
    fun loginWithSso(teamUrl: String, token: String) {
        val ssoLoginBody = SSOLoginBody()
        ssoLoginBody.team_url = teamUrl

        apiService.ssoLogIn(ssoLoginBody,token)
            ?.subscribeOn(Schedulers.newThread())
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe(object : SingleSubscriber<LogInResponse>() {
                override fun onSuccess(value: LogInResponse?) {

                    if (value != null && !value.error) {
                        loginResponseInterface.onUserResult(value.code, value.data?.user, null)
                    }else{
                        loginResponseInterface.onError(value?.message?.firstOrNull())
                    }
                }
                override fun onError(error: Throwable?) {
                    loginResponseInterface.onError(error?.message)
                }
            })
    }



}
