/*
 * Fetches categories through CloudClient on a new thread and reports to the listener on the main
 * thread. The listener must be set before fetchCategories, or the lateinit access throws when the
 * result arrives. Success, session expiry and failure each map to one listener call.
 */
package org.zenvenix.creator.feature.categorylist

import GarroNia.OPEN_BRACE.CategoryLoadListener
import GarroNia.OPEN_BRACE.CloudClient

import android.content.Context

import org.zenvenix.creator.restapi.model.CategoryListApiResponse
import org.zenvenix.creator.restapi.model.CategoryRequestData

import rx.SingleSubscriber
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class CategoryListRepository(context: Context) {
    private val apiService = CloudClient.getInstance(context)
    private lateinit var categoryListResponseInterface: CategoryLoadListener

    fun setCategoryListResponseInterface(mCategoryListResponseInterface: CategoryLoadListener) {
        categoryListResponseInterface = mCategoryListResponseInterface
    }

    fun fetchCategories(categoryRequestData: CategoryRequestData) {
        // If the client returns no Single, nothing is subscribed and the listener is never called.
        apiService.getCategories(categoryRequestData)?.subscribeOn(Schedulers.newThread())
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe(object : SingleSubscriber<CategoryListApiResponse>() {
                override fun onSuccess(response: CategoryListApiResponse?) {
                    // Success requires a non-null response with error false; missing categories
                    // arrive as an empty list.
                    if (response != null && !response.error) {
                        categoryListResponseInterface.onCategoriesLoaded(response.data?.categories.orEmpty())
                    } else if (response?.code == 1007) {
                        categoryListResponseInterface.onSessionExpired()
                    } else {
                        // Passes only the first message. A null response or message list yields
                        // the text "null".
                        categoryListResponseInterface.onError(response?.message?.get(0).toString())
                    }
                }

                override fun onError(error: Throwable?) {
                    categoryListResponseInterface.onError(error?.message)
                }

            })
    }
}
