package org.zenvenix.creator.restapi.model.tourSettings

/**
 * Without SerializedName, Gson uses the field names, so the JSON keys keep the "is" prefix.
 * Frequency seconds are stored as text.
 */
class MobileNotificationSetting {

    /**
     * Add to mobile notification
     */
    var isAddedAsNotification = false

    /**
     * VideoNotification
     * True for Video notification and False for TextNotification
     */
    var isVideoNotification = false

    /**
     * If notification starts automatically, default is false
     */
    var isAutoStartNotification = false

    /**
     * if Frequency can be set (seconds)
     */
    var isFrequencyEnabled = false


    /**
     * Frequency (seconds), default value is 1
     */
    var frequencyNumber = "1"
}
