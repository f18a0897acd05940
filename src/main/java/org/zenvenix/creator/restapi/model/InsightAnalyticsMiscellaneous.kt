/*
 * Holds the event-specific details that go inside an analytics payload. Gson annotations map each
 * property to a snake_case JSON key. The details cover guide open and complete counts, search
 * keyword and results, event start and end times, and a nested list of per-step details.
 */
package org.zenvenix.creator.restapi.model

import com.google.gson.annotations.SerializedName

class InsightAnalyticsMiscellaneous {
    @SerializedName("display_name")
    var displayName: String? = null
    @SerializedName("guide_complete")
    var guideComplete: Int? = null
    @SerializedName("guide_id")
    var guideId: String? = null
    @SerializedName("guide_open")
    var guideOpen: Int? = null
    @SerializedName("is_new_user")
    var isNewUser: Boolean? = null
    @SerializedName("play_instance_id")
    var playInstanceId: String? = null
    @SerializedName("trigger_source")
    var triggerSource: String? = null
    @SerializedName("unique_user_id")
    var uniqueUserId: String? = null
    @SerializedName("url")
    var url: String? = null
    @SerializedName("source")
    var source: String? = null
    @SerializedName("type")
    var type: String? = null
    @SerializedName("search_keyword")
    var searchKeyword: String? = null
    @SerializedName("results_returned")
    var resultsReturned: Int? = null
    @SerializedName("search_result_clicked")
    var searchResultClicked: Boolean? = null
    @SerializedName("event_start_time")
    var eventStartTime:Long?=null
    @SerializedName("event_end_time")
    var eventEndTime:Long?=null
    @SerializedName("steps_details")
    var stepsDetails: List<InsightAnalyticsStepsDetail>? = null

    /**
     * This property has no annotation, so Gson writes it under its field name env_code. Its
     * empty-string default keeps the key in the JSON even when the nullable properties are left
     * out.
     */
    var env_code: String = ""
}
