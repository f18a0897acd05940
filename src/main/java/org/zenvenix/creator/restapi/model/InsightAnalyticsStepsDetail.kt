/*
 * Holds the index, id, title, start and end times, and any error for one guide step, as listed in
 * InsightAnalyticsMiscellaneous.stepsDetails.
 */
package org.zenvenix.creator.restapi.model

import com.google.gson.annotations.SerializedName

class InsightAnalyticsStepsDetail {
    @SerializedName("error_type")
    var errorType: String? = null

    @SerializedName("page_url")
    var pageUrl: String? = null
    @SerializedName("event_start_time")
    var eventStartTime:Long?=null
    @SerializedName("event_end_time")
    var eventEndTime:Long?=null

    @SerializedName("step_id")
    var stepId: String? = null

    @SerializedName("step_index")
    var stepIndex: Int? = null

    @SerializedName("step_title")
    var stepTitle: String? = null

    /**
     * Sets every property except errorType and pageUrl, which stay null until they are assigned.
     */
    constructor(stepIndex: Int, stepId: String?, stepTitle: String?, eventStartTime: Long, eventEndTime: Long) {
        this.eventEndTime = eventEndTime
        this.eventStartTime=eventStartTime
        this.stepId = stepId
        this.stepIndex = stepIndex
        this.stepTitle = stepTitle
    }

    /**
     * No-argument constructor that Gson can use when deserializing, so all properties start at
     * their null defaults.
     */
    constructor()
}
