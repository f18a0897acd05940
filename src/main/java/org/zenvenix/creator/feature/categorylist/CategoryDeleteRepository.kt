/*
 * Sends a delete-category request through CloudClient on a new thread and reports the outcome on
 * the main thread to a DeleteCategoryListener, passing back the CategoryData given to the call on
 * success. The listener must be set with setCategoryDeleteResponseInterface before a result
 * arrives, since the lateinit field is read in every callback.
 */
package org.zenvenix.creator.feature.categorylist

import GarroNia.OPEN_BRACE.CloudClient
import GarroNia.OPEN_BRACE.DeleteCategoryListener

import android.content.Context

import org.zenvenix.creator.restapi.model.CategoryData
import org.zenvenix.creator.restapi.model.DeleteCategoryApiResponse
import org.zenvenix.creator.restapi.model.DeleteCategoryBody

import rx.SingleSubscriber
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class CategoryDeleteRepository(context: Context) {
    private val apiService = CloudClient.getInstance(context)
    private lateinit var categoryDeleteResponseInterface: DeleteCategoryListener

    fun setCategoryDeleteResponseInterface(mCategoryDeleteResponseInterface: DeleteCategoryListener) {
        categoryDeleteResponseInterface = mCategoryDeleteResponseInterface
    }

    fun deleteCategory(categoryData: CategoryData, deleteCategoryBody: DeleteCategoryBody) {
        // If the service returns null, nothing is subscribed and no listener method is called.
        apiService.deleteCategory(deleteCategoryBody)?.subscribeOn(Schedulers.newThread())
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe(object : SingleSubscriber<DeleteCategoryApiResponse>() {
                override fun onSuccess(response: DeleteCategoryApiResponse?) {
                    // Only a non-null response whose error flag equals false counts as success;
                    // anything else goes to onError with the response's first message.
                    if (response != null && response.error == false) {
                        categoryDeleteResponseInterface.onCategoryDeleted(response, categoryData)
                    } else {
                        categoryDeleteResponseInterface.onError(response?.message?.get(0).toString())
                    }
                }

                // Errors raised anywhere in the Rx chain land here, and the throwable's message
                // may be null.
                override fun onError(error: Throwable?) {
                    categoryDeleteResponseInterface.onError(error?.message)
                }

            })
    }
}
