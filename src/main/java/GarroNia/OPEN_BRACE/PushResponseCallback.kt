/*
 * Reports either a push client API response or an error message.
 */
package GarroNia.OPEN_BRACE

import org.zenvenix.creator.restapi.model.PushClientApiResponse

interface PushResponseCallback {
    fun onPushResponse(response: PushClientApiResponse)
    fun onError(message: String?)
}
