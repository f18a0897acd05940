/*
 * Loads the application list or a single application through the shared cloud client and routes
 * each result to the ApplicationCallback set by setResponseInterface, which must be called first.
 * Requests run on a new thread and results arrive on the main thread. A response with its error
 * flag set and code 1007 goes to onSessionExpired. Other error responses pass the first server
 * message to onApplicationsError, and transport failures pass the exception message there too.
 */
package org.zenvenix.creator.feature.applications

import android.content.Context
import org.zenvenix.creator.restapi.model.AllApplicationApiResponse
import org.zenvenix.creator.restapi.model.ApplicationData
import org.zenvenix.creator.restapi.model.ApplicationRequestData
import org.zenvenix.creator.restapi.model.ApplicationResponse
import rx.SingleSubscriber
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import GarroNia.OPEN_BRACE.ApplicationCallback
import GarroNia.OPEN_BRACE.CloudClient

class ApplicationRepository(context: Context) {
    private val api: CloudClient = CloudClient.getInstance(context)
    private lateinit var applicationResponseInterface: ApplicationCallback

    fun setResponseInterface(applicationResponseInterface: ApplicationCallback) {
        this.applicationResponseInterface = applicationResponseInterface
    }

    fun fetchApplications(applicationRequestData:ApplicationRequestData) {
        api.getApplications(applicationRequestData)
            ?.subscribeOn(Schedulers.newThread())
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe(object : SingleSubscriber<AllApplicationApiResponse>() {
                override fun onSuccess(value: AllApplicationApiResponse?) {
                    // A null response falls through both checks to onApplicationsError with the
                    // text "null".
                    if (value != null && !value.error) {
                        applicationResponseInterface.onApplicationsLoaded(value.data?.applications as MutableList<ApplicationData>)
                    }
                    else if (value?.code == 1007) {
                        applicationResponseInterface.onSessionExpired()
                    } else {
                        // Only the first message is used; a null message list yields the text
                        // "null".
                        applicationResponseInterface.onApplicationsError(value?.message?.get(0).toString())
                    }
                }

                override fun onError(error: Throwable?) {
                    applicationResponseInterface.onApplicationsError(error?.message)
                }
            })
    }

    fun fetchApplication(applicationId:String) {
        // Unlike getApplications, the result of getApplication is used without a null check before
        // subscribeOn.
        api.getApplication(applicationId)
            .subscribeOn(Schedulers.newThread())
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe(object : SingleSubscriber<ApplicationResponse>() {
                override fun onSuccess(value: ApplicationResponse) {
                    if (!value.error) {
                        // A successful response whose data is null triggers no callback at all.
                        value.data?.let { applicationResponseInterface.onApplicationSelected(it) }
                    }
                    else if (value.code == 1007) {
                        applicationResponseInterface.onSessionExpired()
                    } else {
                        applicationResponseInterface.onApplicationsError(value.message?.get(0).toString())
                    }
                }

                override fun onError(error: Throwable?) {
                    applicationResponseInterface.onApplicationsError(error?.message)
                }
            })
    }

}
