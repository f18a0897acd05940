/*
 * Callback for a push-client request: a possibly null success response, or an error message.
 */
package GarroNia.OPEN_BRACE

import org.zenvenix.creator.restapi.model.PushClientApiResponse

interface PushClientListener {
    fun onPushClientSuccess(response: PushClientApiResponse?)
    fun onError(message: String?)
}
