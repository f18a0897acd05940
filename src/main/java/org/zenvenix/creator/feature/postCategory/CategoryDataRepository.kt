/*
 * Sends a new category to the server through the shared CloudClient and reports the result to a
 * CategoryPostListener. setResponseInterface must be called before a response arrives, since the
 * listener is late-initialized. The request runs on a new thread, and both callbacks are delivered
 * on the Android main thread.
 */
package org.zenvenix.creator.feature.postCategory

import GarroNia.OPEN_BRACE.CategoryPostListener
import GarroNia.OPEN_BRACE.CloudClient
import android.content.Context
import org.zenvenix.creator.restapi.model.CategoryPostApiResponse
import org.zenvenix.creator.restapi.model.CategoryPostBody
import rx.SingleSubscriber
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class CategoryDataRepository constructor(context: Context) {
    private val categoryApi: CloudClient = CloudClient.getInstance(context)
    private lateinit var categoryDataResponseInterface: CategoryPostListener

    fun setResponseInterface(categoryDataResponseInterface: CategoryPostListener){
        this.categoryDataResponseInterface = categoryDataResponseInterface
    }

    fun postCategory(
        categoryPostBody: CategoryPostBody
    ){
        // If createCategory returns null, the safe calls skip the subscription and no callback
        // fires.
        categoryApi.createCategory(categoryPostBody)
            ?.subscribeOn(Schedulers.newThread())
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe(object : SingleSubscriber<CategoryPostApiResponse?>() {
                override fun onError(error: Throwable?) {
                    categoryDataResponseInterface.onError(error?.message)
                }
                override fun onSuccess(value: CategoryPostApiResponse?) {
                    // Only an explicit false error flag counts as success. A true or null flag, or
                    // a null response, goes to onError with the first message, which becomes the
                    // text "null" when there is no message list.
                    if (value?.error == false){
                        categoryDataResponseInterface.onCategoryPostLoaded(value)
                    }
                    else{
                        categoryDataResponseInterface.onError(value?.message?.get(0).toString())
                    }
                }
            })
    }

}
