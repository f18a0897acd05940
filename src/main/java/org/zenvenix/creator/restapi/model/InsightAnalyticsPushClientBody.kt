/*
 * Top-level analytics request body that sends a list of event payloads together with a client id,
 * a signature and an event chain id.
 */
package org.zenvenix.creator.restapi.model

import com.google.gson.annotations.SerializedName

class InsightAnalyticsPushClientBody(
) {
    @SerializedName("app_client_id")
    var appClientId: String? = null

    @SerializedName("payload")
    var payload: List<InsightAnalyticsPayload>? = null

    @SerializedName("signature")
    var signature: String? = null
    @SerializedName("event_chain_id")
    var eventChainId: String? = null
}
