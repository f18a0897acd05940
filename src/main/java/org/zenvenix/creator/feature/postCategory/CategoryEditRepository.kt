/*
 * Sends a category edit to the server through the shared CloudClient and passes the result to a
 * CategoryListener. The listener is late-initialized, so setResponseInterface has to run before a
 * response comes back. The call is subscribed on a new thread and observed on the Android main
 * thread.
 */
package org.zenvenix.creator.feature.postCategory

import GarroNia.OPEN_BRACE.CategoryListener
import GarroNia.OPEN_BRACE.CloudClient
import android.content.Context
import org.zenvenix.creator.restapi.model.CategoryPostApiResponse
import org.zenvenix.creator.restapi.model.EditCategoryBody
import rx.SingleSubscriber
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class CategoryEditRepository constructor(context: Context) {
    private val categoryApi: CloudClient = CloudClient.getInstance(context)
    private lateinit var categoryEditResponseInterface: CategoryListener

    fun setResponseInterface(mCategoryEditResponseInterface: CategoryListener){
        this.categoryEditResponseInterface = mCategoryEditResponseInterface
    }

    fun editCategory(
        editCategoryBody: EditCategoryBody
    ){
        // A null result from editCategory stops the safe-call chain, so the request is never
        // subscribed and neither callback runs.
        categoryApi.editCategory(editCategoryBody)
            ?.subscribeOn(Schedulers.newThread())
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe(object : SingleSubscriber<CategoryPostApiResponse?>() {
                override fun onError(error: Throwable?) {
                    categoryEditResponseInterface.onError(error?.message)
                }
                override fun onSuccess(value: CategoryPostApiResponse?) {
                    // Success requires the error flag to be exactly false. Any other response goes
                    // to onError with its first message as text, or "null" if the message list is
                    // missing.
                    if (value?.error == false){
                        categoryEditResponseInterface.onCategoryPostLoaded(value)
                    }
                    else{
                        categoryEditResponseInterface.onError(value?.message?.get(0).toString())
                    }
                }
            })
    }

}
