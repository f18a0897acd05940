/*
 * Holds shared string keys for intent extras and bundles, broadcast actions, role and media-type
 * names, numeric limits, request codes and view IDs, so that senders and receivers agree on exact
 * values. A const val is inlined into its callers at compile time, so changing one needs every
 * user to be recompiled. The var members can be reassigned at runtime, and every reader then sees
 * the new value; @JvmField exposes them to Java as plain static fields. Several names share one
 * value, so code that branches on the value cannot tell them apart.
 */
package GarroNia.OPEN_BRACE

import kotlin.jvm.JvmField

object Constants {

    /**
     * Because it is const, checks against this flag are decided at compile time.
     */
    const val IS_DEBUG = true

    /**
     * These are var, not const: assigning a new value at runtime changes it for every later
     * reader.
     */
    var contentBottomSheet = "contentBottomSheet"
    var deleteBottomSheet = "deleteBottomSheet"

    const val PROGRESS_KEY = "progress"


    /**
     * User-facing text kept as a literal rather than a string resource, so it does not follow the
     * device language.
     */
    const val NO_INTERNET_MESSAGE = "No internet connection please try again."

    const val DEFAULT_SCALE = 1f

    const val FIND_IMAGE_URL = "https://stageapi-cv-v2.example/cv/v2/findImage"

    const val MOBILE = "mobile"

    const val OVERLAY_GUIDE = "overlay_guide"
    const val WALKTHROUGH_TOUR = "walkthrough_tour"

    const val TOKEN = "token"
    const val EMAIL_ID = "email_id"

    const val PPT = "ppt"
    /**
     * Same value as VIDEO_MEDIA and VIDEO_TYPE, so any of the three matches a "video" string.
     */
    const val VIDEO = "video"

    const val MI_SHOWME_PLAY = "mi_showme_play"

    const val MI_GUIDE_PLAY = "mi_guide_play"

    const val MI_SEARCH = "mi_search"

    const val GOOGLE_URL = "https://google.com"
    const val HTTP_PREFIX = "http://"
    const val HTTPS_PREFIX = "https://"
    const val ANDROID_PLATFORM = "Android"
    const val CREATOR_APP_PREFIX = "mgMobAndroidCreator_v"
    const val PLAYER_APP_PREFIX = "mgMobAndroidPlayer_v"
    const val VERSION_1_0 = "1.0"

    const val PANEL = "panel"
    const val FTP = "ftp"
    const val AZURE = "azure"
    const val SERVER_BASE_URL =
        "http://203.0.113.10:8081/onpremise-organization-v3-2/"
    const val SPACE = " "
    /**
     * ONE and ZERO equal ONE_TEXT, ENABLED_FLAG, ZERO_TEXT and DISABLED_FLAG, so flags travel as
     * the strings "1" and "0", not as numbers.
     */
    const val ONE = "1"
    const val ZERO = "0"

    const val CATEGORY_ID = "category_id"
    const val CATEGORY_TITLE = "category_title"
    const val TOUR_ID = "tour_id"
    const val IS_PUBLISHED = "is_published"
    const val TOUR_TITLE = "tour_title"
    const val TITLE = "title"
    const val USER_ID = "user_id"

    const val TYPE = "type"

    const val CATEGORY_LIST = "category_list"
    const val CATEGORY_DATA = "category_data"
    const val CATEGORY_LIST_RESPONSE = "category_list_response"

    const val UPDATE_CATEGORY_DATA = "update_category_data"

    const val TOUR_LIST_RESPONSE = "tour_list_response"
    const val UPDATE_TOUR_DATA = "update_tour_data"
    const val TOUR_PUBLISHED_COUNT = "tour_published_count"
    const val STEP_COUNT = "step_count"

    const val TOUR = "tour"
    const val PARENT_ID = "parent_id"
    const val POSITION = "position"

    /**
     * USER and USER_ROLE both hold "user", so a key lookup and a role check compare against the
     * same text.
     */
    const val USER = "user"
    const val DUAL_AUTH_ENABLE = "dual_auth_enable"

    const val CREATOR = "creator"
    const val OWNER = "owner"
    const val APP_ADMIN = "app_admin"
    const val MG_ADMIN = "mg_admin"
    const val PARTNER_ADMIN = "partner_admin"
    const val USER_ROLE = "user"

    const val ORGANIZATION = "organization"
    const val ORGANIZATION_LIST = "organization_list"

    /**
     * Numeric limits whose names carry their value; MAX_50 equals SHAPE_LIST_LIMIT.
     */
    const val MAX_100 = 100
    const val MAX_250 = 250
    const val MAX_50 = 50

    const val EVENT_CAPTURE_STEPS = "event_capture_steps"
    const val EVENT_EVENT = "event_event"
    const val EVENT_PLAY_INLINE_GUIDE = "event_play_inline_guide"
    const val NAVIGATION_TYPE = "navigation_type"
    const val EVENT_DATA = "event_data"

    const val NAVIGATE_TO_EDIT_STEP = "navigate_to_edit_step"
    const val NAVIGATE_TO_EDIT_TOOLTIP_STEP = "navigate_to_edit_tooltip_step"
    const val NAVIGATE_TO_STEP_LIST = "navigate_to_step_list"
    const val UPDATE_CATEGORY_LIST = "update_category_list"

    const val ADD_CATEGORY_LIST = "add_category_list"
    const val REFRESH_CATEGORY_LIST = "refresh_category_list"

    const val UPDATE_CATEGORY_TITLE = "update_category_title"
    const val IS_FROM_EDIT = "is_from_edit"
    const val UPDATE_TOUR_LIST = "update_tour_list"
    const val ADD_TOUR_LIST = "add_tour_list"
    const val DEFAULT_AUTHOR = "Jessa"
    const val DEFAULT_LOCALE = "en-US"

    const val VIDEO_SETTINGS = "video_settings"
    const val FIRST_SLIDE_IMG = "first_slide_img"
    const val LAST_SLIDE_IMG = "last_slide_img"
    const val FIRST_SLIDE_TEXT = "first_slide_text"
    const val LAST_SLIDE_TEXT = "last_slide_text"
    const val FIRST_SLIDE = "first_slide"
    const val LAST_SLIDE = "last_slide"
    const val UPDATE_TOUR_PUBLISH = "update_tour_publish"

    const val UPDATE_TOUR_UNLOCK = "update_tour_unlock"
    const val TOUR_IS_LOCK = "tour_is_lock"
    const val TOUR_IS_PUBLISHED = "tour_is_published"

    const val UPDATE_TOUR_UNLOCK_NOTIFY = "update_tour_unlock_notify"
    const val UPDATE_TOUR_PUBLISH_NOTIFY = "update_tour_publish_notify"
    const val TOUR_IS_UNLOCK = "tour_is_unlock"

    const val HAS_TOUR = "has_tour"
    const val HAS_TOUR_TAG = "has_tour_tag"
    const val HAS_CHILD = "has_child"
    const val HAS_CHILD_TAG = "has_child_tag"

    /**
     * Three distinct consecutive integers, 4989 down to 4987; keep them unique so a lookup by one
     * never returns a view given another.
     */
    const val LAUNCHER_VIEW_ID = 4989
    const val MESSAGE_STEP_VIEW_ID = 4988
    const val STEP_MEDIA_VIEW_ID = 4987


    var ipsdkTooltipTag = "ipsdk_tooltip_tag"
    @JvmField
    var ipsdkAppStatusEvent = "event_ipsdk_app_status"
    @JvmField
    var isAppVisible = "is_app_visible"
    @JvmField
    var stopServiceAction = "stop_service"

    const val STEP_ID = "step_id"
    const val STEP_ORDER = "step_order"
    const val JSON = "json"

    const val VIDEO_MEDIA = "video"
    var screenImage = "screen_image"

    @JvmField
    var stepImage = "step_image"

    const val MOBILE_ANDROID = "mobile_android"
    const val MI_LOGOUT = "mi_logout"

    const val INLINE = "inline"

    const val MESSAGE = "message"
    const val IMAGE = "image"
    const val STEP_TYPE = "step_type"
    /**
     * TOP and BOTTOM share their values with TOP_POSITION and BOTTOM_POSITION below.
     */
    const val TOP = "top"
    const val BOTTOM = "bottom"
    const val STEP_DATA = "step_data"
    /**
     * The request and service codes 1102, 1011 and 4001 are all distinct, and none equals the code
     * 2 used in AppUtils.
     */
    const val REQUEST_CODE_1102 = 1102
    const val PACKAGE_PREFIX = "package:"
    const val STOP_SERVICE_CODE = 1011
    const val CROPPED_SUFFIX = "_cropped"

    const val IMAGE_STEP_DATA = "image_step_data"

    const val PERMISSION_REQUEST_CODE = 4001

    const val IMAGE_TYPE = "image"
    const val VIDEO_TYPE = "video"
    const val AUDIO_TYPE = "audio"

    const val SHAPE_LIST = "shapeList"
    const val SHAPE_LIST_LIMIT = 50

    const val SHAPES = "shapes"

    const val STEP_SETTINGS = "step_settings"

    /**
     * val fixes the array reference, but its four elements can still be reassigned; valid indices
     * run 0 to 3.
     */
    val sizeLabels = arrayOf("Small", "Normal", "Large", "Huge")

    const val ENABLED_FLAG = "1"
    const val DISABLED_FLAG = "0"
    const val MIME_VIDEO_MP4 = "video/mp4"


    /**
     * Matching is on the literal value, not the constant's name, so any code using this key must
     * use exactly this spelling.
     */
    const val IS_SEARCH_VIEW = "is_serch_view"
    const val ANDROID_LOWER = "android"

    const val INT_FIVE = 5
    const val INT_HUNDRED = 100
    const val ZERO_TEXT = "0"
    const val ONE_TEXT = "1"
    const val INT_200 = 200
    const val NO_URL = "no_url"

    /**
     * Two seconds in milliseconds; the L suffix makes it a Long.
     */
    const val DELAY_MS = 2000L

    const val SMART_TIP = "smartTip"

    const val DISABLE_ELEMENT = "disableElement"

    const val GUIDANCE = "guidance"
    const val LEFT = "left"
    /**
     * TOP_POSITION and BOTTOM_POSITION duplicate TOP and BOTTOM, so either name matches the same
     * string.
     */
    const val TOP_POSITION = "top"
    const val RIGHT = "right"
    const val BOTTOM_POSITION = "bottom"

    const val ON_TAP_TOOLTIP_ICON = "on_tapping_tooltip_icon"

    const val ON_SCREEN_LOAD = "on_screen_load"

    const val ONBOARDING_TOUR = "onboarding_tour"


    const val TUTORIAL = "tutorial"

    const val UPLOAD = "upload"

    const val TEXT_SLIDE = "textSlide"
    const val TEXT = "text"

    const val PDF = "pdf"

    const val MIME_PDF = "application/pdf"


    const val GUIDANCE_MESSAGE_TITLE = "Guidance Message"


    const val APP_TITLE = "Digital Duct Tape"
    /**
     * Corner names use hyphens, unlike the underscore style of most keys here.
     */
    const val TOP_LEFT = "top-left"
    const val TOP_RIGHT = "top-right"
    const val BOTTOM_LEFT = "bottom-left"
    const val BOTTOM_RIGHT = "bottom-right"
    /**
     * Action of the intent sent by AppUtils.sendSessionExpireEvent; a receiver must register for
     * this exact action with LocalBroadcastManager to get it.
     */
    const val SESSION_EXPIRE_ACTION = "session_expire_event"


}
