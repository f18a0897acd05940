/*
 * Fetches an organization by id, expands its settings JSON string into a typed settings object,
 * saves the serialized organization in AppSessionManager and then notifies the callback.
 * Server-side failures are split into session-expired and general failure, while transport
 * failures carry a message. The callback must be set with setOrganizationInterface before
 * fetchOrganization is called.
 */
package org.zenvenix.creator.feature.organization

import android.content.Context
import com.google.gson.Gson
import GarroNia.OPEN_BRACE.CloudClient
import GarroNia.OPEN_BRACE.OrganizationCallback
import org.zenvenix.creator.restapi.model.organizationSetting.ICSDKOrgCustomizationSettings
import org.zenvenix.creator.restapi.model.organizationSetting.OrganizationApiResponse
import org.zenvenix.creator.util.AppSessionManager
import rx.Subscription
import rx.SingleSubscriber
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import timber.log.Timber

class OrganizationRepository(context: Context) {

    private val apiService = CloudClient.getInstance(context)
    /**
     * This holds the Subscription from the most recent fetch, and each call overwrites it.
     */
    private lateinit var subscription: Subscription
    private val sessionManager: AppSessionManager = AppSessionManager(context)
    private lateinit var mOrganizationInterface: OrganizationCallback

    fun setOrganizationInterface(organizationInterface: OrganizationCallback) {
        this.mOrganizationInterface = organizationInterface
    }

    fun fetchOrganization(organizationId: String) {

        subscription  = apiService.getOrganization(organizationId)
            ?.subscribeOn(Schedulers.newThread())
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe(object : SingleSubscriber<OrganizationApiResponse>() {
                override fun onSuccess(value: OrganizationApiResponse?) {
                    if (value == null) return
                    if (!value.error) {
                        // The settings string is parsed with Gson before the organization is
                        // serialized, so the saved JSON includes orgCustomizationSettings as an
                        // object. If settings is null, Gson yields null.
                        value.data?.organization?.orgCustomizationSettings = Gson().fromJson(value.data?.organization?.settings, ICSDKOrgCustomizationSettings::class.java)
                        value.data?.organization?.let {
                            // The organization is saved before the callback fires, so code that
                            // runs in onOrganizationLoaded and reads the session already sees it.
                            val data = Gson().toJson(it)
                            sessionManager.saveOrganization(data)
                            mOrganizationInterface.onOrganizationLoaded(it)
                        }
                    } else if (value.code == 1007) {
                        mOrganizationInterface.onSessionExpired()
                    } else {
                        mOrganizationInterface.onOrganizationFailed()
                    }
                }
                override fun onError(error: Throwable?) {
                    Timber.e("Organization to failed ${error?.message}}")
                    // A null throwable message becomes an empty string.
                    mOrganizationInterface.onOrganizationFailed(error?.message ?: "")
                }
            })!!
    }



}
