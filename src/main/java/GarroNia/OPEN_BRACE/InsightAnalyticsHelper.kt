/*
 * Builds signed analytics request bodies. Each public build method makes one
 * InsightAnalyticsPayload with user and app fields, a screen size and a miscellaneous block for
 * its event kind (generic, guide event, search or guide steps). It wraps that payload in a
 * one-item list inside an InsightAnalyticsPushClientBody and signs the serialized list with a
 * client secret. buildBody, buildEventBody and buildSearchBody take client id, secret, user and
 * build type from an AppSessionManager, while buildStepsBody receives the user, id and secret as
 * arguments. The signature must be computed after body.payload is set, since it hashes that list.
 */
package GarroNia.OPEN_BRACE

import android.content.Context
import com.google.gson.Gson
import org.zenvenix.creator.restapi.model.InsightAnalyticsMiscellaneous
import org.zenvenix.creator.restapi.model.InsightAnalyticsPayload
import org.zenvenix.creator.restapi.model.InsightAnalyticsPushClientBody
import org.zenvenix.creator.restapi.model.InsightAnalyticsStepsDetail
import org.zenvenix.creator.restapi.model.ScreenSize
import org.zenvenix.creator.restapi.model.User
import org.zenvenix.creator.util.AppSessionManager
import timber.log.Timber

class InsightAnalyticsHelper {

    companion object {
        /**
         * Stays null until ensureInstance first runs; as a public var it can also be replaced or
         * cleared directly.
         */
        var instance: InsightAnalyticsHelper? = null

        /**
         * The outer check skips locking once the instance exists, and the inner check stops two
         * threads that both saw null from each creating one.
         */
        fun ensureInstance(): InsightAnalyticsHelper? {
            if (instance == null) {
                synchronized(InsightAnalyticsHelper::class.java) {
                    if (instance == null) {
                        instance = InsightAnalyticsHelper()
                    }
                }
            }
            return instance
        }
    }

    /**
     * User, org and appCode fields are filled only when user is non-null, but clientCode, roleId,
     * eventTime, eventType, url and userAgent are always set.
     */
    private fun createPayload(appCode: String?, entityCode: String?, user: User?, type: String?, clientCode: String?): InsightAnalyticsPayload {
        val iaPayload = InsightAnalyticsPayload()
        if (user != null) {
            iaPayload.userId = user.userId
            iaPayload.orgId = user.organizationId
            iaPayload.appCode = appCode
            // For example, type "mi_logout" stores user.userKey as entityCode and ignores the
            // entityCode argument.
            if (type == "mi_search" || type == "mi_logout") {
                iaPayload.entityCode = user.userKey
            } else {
                iaPayload.entityCode = entityCode
            }
        }
        iaPayload.clientCode = clientCode
        // roleId receives appCode even when user is null, though in that case the appCode field
        // itself stays unset.
        iaPayload.roleId = appCode
        iaPayload.eventTime = DeviceHelper.timestampGmt
        iaPayload.eventType = type
        iaPayload.url = "https://google.com"
        iaPayload.userAgent = "Android"
        return iaPayload
    }


    /**
     * With a null context the returned ScreenSize keeps its height and width unset. The sizes pass
     * through toInt, which drops any fractional part.
     */
    private fun createScreenSize(deviceHelper: DeviceHelper, context: Context?): ScreenSize? {
        val size = ScreenSize()
        if (context != null) {
            size.height = deviceHelper.getScreenHeight(context).toInt()
            size.width = deviceHelper.getScreenWidth(context).toInt()
        }
        return size
    }

    /**
     * Used only by buildBody; it carries the source tag and nothing else.
     */
    private fun createMiscellaneous(): InsightAnalyticsMiscellaneous? {
        val miscellaneous = InsightAnalyticsMiscellaneous()
        miscellaneous.source = "mobile_android"
        return miscellaneous
    }

    /**
     * Each call generates a fresh playInstanceId, so every event body gets its own id.
     */
    private fun createEventMiscellaneous(
        context: Context?, guideId: String?, type: String?,
        user: User?, startTime: Long?, endTime: Long?
    ): InsightAnalyticsMiscellaneous? {
        val miscellaneous = InsightAnalyticsMiscellaneous()
        miscellaneous.guideId = guideId
        miscellaneous.type = type
        miscellaneous.playInstanceId = DeviceHelper.generateUuid()
        if (user != null) {
            miscellaneous.displayName = user.firstName
            miscellaneous.uniqueUserId = user.userEmail
        }
        miscellaneous.eventStartTime = startTime
        miscellaneous.eventEndTime = endTime
        miscellaneous.url = "https://google.com"
        return miscellaneous
    }

    /**
     * Unlike the event and steps blocks, this one sets no guideId or playInstanceId. The user
     * fields become null when there is no user.
     */
    private fun createSearchMiscellaneous(
        context: Context?, user: User?, startTime: Long,
        endTime: Long, searchKeyword: String?,
        resultsReturned: Int, searchResultClicked: Boolean
    ): InsightAnalyticsMiscellaneous? {
        val miscellaneous = InsightAnalyticsMiscellaneous()

        miscellaneous.searchKeyword = searchKeyword
        miscellaneous.resultsReturned = resultsReturned
        miscellaneous.searchResultClicked = searchResultClicked

        miscellaneous.displayName = if (user != null) user.firstName else null
        miscellaneous.uniqueUserId = if (user != null) user.userEmail else null

        miscellaneous.eventStartTime = startTime
        miscellaneous.eventEndTime = endTime
        miscellaneous.url = "https://google.com"
        return miscellaneous
    }

    /**
     * guideOpen is always 1. Steps are copied into a new list, so later changes to the caller's
     * list do not reach the body. Null steps give an empty list rather than null.
     */
    private fun createStepsMiscellaneous(context: Context?, user: User?, steps: ArrayList<InsightAnalyticsStepsDetail>?,
                                         guideId: String?, startTime: Long?, endTime: Long?, guideComplete: Int?,
                                         triggerSource: String?): InsightAnalyticsMiscellaneous? {
        val miscellaneous = InsightAnalyticsMiscellaneous()
        miscellaneous.guideId = guideId
        miscellaneous.triggerSource = triggerSource
        miscellaneous.guideComplete = guideComplete
        miscellaneous.guideOpen = 1
        miscellaneous.playInstanceId = DeviceHelper.generateUuid()
        if (user != null) {
            miscellaneous.displayName = user.firstName
            miscellaneous.uniqueUserId = user.userEmail
        }
        miscellaneous.eventStartTime = startTime
        miscellaneous.eventEndTime = endTime
        miscellaneous.url = "https://google.com"
        val detailsArrayList = ArrayList<InsightAnalyticsStepsDetail>()
        if (steps != null) detailsArrayList.addAll(steps)
        miscellaneous.stepsDetails = detailsArrayList
        return miscellaneous
    }


    // Signature: SHA-256 of (SHA-256 of the payload JSON followed by the client secret)
    private fun computeSignature(manager: AppSessionManager?, body: InsightAnalyticsPushClientBody?): String? {
        // With a null manager, string concatenation appends the text "null" as the secret.
        // buildBody skips signing in that case, but buildEventBody and buildSearchBody still call
        // this.
        val payloads = body?.payload
        val payload = Gson().toJson(payloads)
        return DeviceHelper
                .sha256(DeviceHelper.sha256(payload) + manager?.appClientSecret)
    }

    /**
     * Works like computeSignature but takes the secret directly. It logs the whole serialized body
     * through Timber before hashing. Only the payload list is hashed, not appClientId or
     * eventChainId.
     */
    private fun computeSignatureWithSecret(appClientSecret: String?, body: InsightAnalyticsPushClientBody?): String? {
        val payloads = body?.payload
        val gson = Gson()
        Timber.e("SHA256 Success " + Gson().toJson(body))
        val payload = gson.toJson(payloads)
        return DeviceHelper
            .sha256(DeviceHelper.sha256(payload) + appClientSecret)
    }

    /**
     * Uses the manager's applicationId as appCode and an empty entityCode. clientCode is buildType
     * plus "1.0": buildType "prod" gives "prod1.0", and a null manager gives "null1.0".
     */
    fun buildBody(manager: AppSessionManager?,
                  context: Context?, type: String?): InsightAnalyticsPushClientBody? {
        val deviceHelper = DeviceHelper()
        val user = manager?.user
        val body = InsightAnalyticsPushClientBody()
        body.appClientId = manager?.appClientId

        val payloads = java.util.ArrayList<InsightAnalyticsPayload>()
        val payload = createPayload(manager?.applicationId, "", user, type, manager?.buildType + "1.0")
        payload.screenSize = (createScreenSize(deviceHelper, context))
        payload.miscellaneous = (createMiscellaneous())
        payloads.add(payload)
        body.payload = payloads

        // With no manager the body goes out unsigned, with a null signature.
        body.signature = if (manager != null) computeSignature(manager, body) else null
        // Set after signing and never part of the hashed payload, so it does not affect the
        // signature.
        body.eventChainId = ""
        return body
    }

    /**
     * type goes into the miscellaneous block, while eventType becomes the payload's eventType.
     * applicationId comes from the argument rather than the manager, and the result is never null.
     */
    fun buildEventBody(manager: AppSessionManager?, context: Context?,
                       type: String?, guideId: String?, applicationId: String?, startTime: Long,
                       endTime: Long, eventType: String?): InsightAnalyticsPushClientBody {
        val deviceHelper = DeviceHelper()
        val user = manager?.user
        val body = InsightAnalyticsPushClientBody()
        if (manager != null)
            body.appClientId = manager.appClientId

        val payloads = ArrayList<InsightAnalyticsPayload>()
        val payload = createPayload(applicationId, guideId, user, eventType, manager?.buildType + "1.0")
        payload.screenSize = (createScreenSize(deviceHelper, context))
        payload.miscellaneous = (createEventMiscellaneous(context, guideId, type, user, startTime, endTime))
        payloads.add(payload)
        body.payload = payloads

        // Signs even when manager is null; see computeSignature for what the secret becomes then.
        body.signature = computeSignature(manager, body)
        body.eventChainId = ""
        return body
    }

    /**
     * Search keyword, result count and clicked flag go only into the miscellaneous block. The
     * guideId argument becomes the payload's entityCode, unless eventType is mi_search or
     * mi_logout.
     */
    fun buildSearchBody(manager: AppSessionManager?,
                        context: Context?, searchKeyword: String?, numberOfResults: Int,
                        isResultClicked: Boolean, guideId: String?, applicationId: String?,
                        startTime: Long, endTime: Long, eventType: String?): InsightAnalyticsPushClientBody? {
        val deviceHelper = DeviceHelper()
        val user = manager?.user
        val body = InsightAnalyticsPushClientBody()
        body.appClientId = manager?.appClientId

        val payloads = ArrayList<InsightAnalyticsPayload>()
        val payload = createPayload(applicationId, guideId, user, eventType, manager?.buildType + "1.0")
        payload.screenSize = (createScreenSize(deviceHelper, context))
        payload.miscellaneous = (createSearchMiscellaneous(context, user, startTime, endTime,
            searchKeyword, numberOfResults, isResultClicked))
        payloads.add(payload)
        body.payload = payloads

        body.signature = computeSignature(manager, body)
        body.eventChainId = ""
        return body
    }

    /**
     * Builds without a session manager for user and credentials; they arrive as arguments.
     */
    fun buildStepsBody(
        user: User?,
        appClientId: String?, appClientSecret: String?,
        context: Context?, stepsDetails: ArrayList<InsightAnalyticsStepsDetail>?,
        guideId: String?, applicationId: String?, startTime: Long,
        endTime: Long, guideComplete: Int, eventType: String?, triggerSource: String?
    ): InsightAnalyticsPushClientBody? {
        val deviceHelper = DeviceHelper()
        // Created only to read buildType for the clientCode.
        val manager=AppSessionManager(context)
        val body = InsightAnalyticsPushClientBody()
        body.appClientId = appClientId
        val payloads = ArrayList<InsightAnalyticsPayload>()
        val payload = createPayload(applicationId, guideId, user, eventType, manager.buildType + "1.0")
        payload.screenSize = createScreenSize(deviceHelper, context)
        payload.miscellaneous = createStepsMiscellaneous(context, user, stepsDetails, guideId,
            startTime, endTime, guideComplete, triggerSource)
        payloads.add(payload)
        body.payload = payloads

        // Hashes with the secret passed in, not one read from a session manager.
        body.signature = computeSignatureWithSecret(appClientSecret, body)
        body.eventChainId = ""
        return body
    }
}
