/*
 * Describes one analytics event: the app, client, org and user it came from, and the page, screen
 * size and user agent. It also carries the event type and time, and the event-specific details
 * held in InsightAnalyticsMiscellaneous.
 */
package org.zenvenix.creator.restapi.model

import com.google.gson.annotations.SerializedName

class InsightAnalyticsPayload {
    @SerializedName("app_code")
    var appCode: String? = null

    @SerializedName("client_code")
    var clientCode: String? = null

    @SerializedName("entity_code")
    var entityCode: String? = null

    @SerializedName("event_time")
    var eventTime: String? = null

    @SerializedName("event_type")
    var eventType: String? = null

    /**
     * Gson writes this as a nested JSON object under the miscellaneous key.
     */
    @SerializedName("miscellaneous")
    var miscellaneous: InsightAnalyticsMiscellaneous? = null

    @SerializedName("org_id")
    var orgId: String? = null

    @SerializedName("role_id")
    var roleId: String? = null

    @SerializedName("screen_size")
    var screenSize: ScreenSize? = null

    @SerializedName("url")
    var url: String? = null

    @SerializedName("user_agent")
    var userAgent: String? = null

    @SerializedName("user_id")
    var userId: String? = null
}
