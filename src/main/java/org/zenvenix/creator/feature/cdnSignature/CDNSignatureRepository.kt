/*
 * Fetches a CDN signature for an organization and, when the reply reports no error, stores it on
 * the user held by the session manager. Nothing is returned to the caller, so the result shows up
 * only through the saved user.
 */
package org.zenvenix.creator.feature.cdnSignature

import GarroNia.OPEN_BRACE.CloudClient

import android.content.Context

import org.zenvenix.creator.restapi.model.CDNSignatureResponse
import org.zenvenix.creator.restapi.model.User
import org.zenvenix.creator.util.AppSessionManager

import rx.SingleSubscriber
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class CDNSignatureRepository(context: Context) {
    private val apiService = GarroNia.OPEN_BRACE.CloudClient.getInstance(context)
    private val sessionManager: AppSessionManager
    init {

        sessionManager = AppSessionManager(context)
    }
    fun fetchCdnSignature( organizationId: String) {
        // The network call runs on a new thread, and the reply is handled on the main thread.
        apiService.getCdnSignature(organizationId)?.subscribeOn(Schedulers.newThread())
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe(object : SingleSubscriber<CDNSignatureResponse>() {
                override fun onSuccess(response: CDNSignatureResponse?) {
                    if (response != null && response.error == false) {
                        val user: User? = sessionManager.getUser()
                        if (user != null) {
                            // If the reply has no signature, the stored value is left as it was
                            // rather than cleared.
                            response.data?.cdnSignature?.let { user.cdnSignature = it }
                        }
                        sessionManager.saveUser(user)
                    }
                }
                override fun onError(error: Throwable?) {

                }
            })
    }
}
