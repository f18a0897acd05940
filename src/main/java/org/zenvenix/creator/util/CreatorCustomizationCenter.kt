/*
 * Reads creator SDK theme and customization values from PlayerSDKUtils' customize theme for the
 * held context, and builds video slide settings from session data. The getters fetch the theme
 * again on each call. The selector style, popup theme and user labels arrive as JSON strings, and
 * Gson parses them into model objects. The companion can hold one shared instance.
 * buildVideoSettings layers application-level settings over organization-level ones read from
 * AppSessionManager.
 */
package org.zenvenix.creator.util

import android.app.Activity
import android.content.Context
import androidx.appcompat.widget.AppCompatImageView
import com.google.gson.Gson
import org.zenvenix.creator.restapi.model.organizationSetting.ICSDKOrgCustomizationSettings
import org.zenvenix.creator.restapi.model.organizationSetting.PopupDesignTheme
import org.zenvenix.creator.restapi.model.organizationSetting.SelectorStyle
import org.zenvenix.creator.restapi.model.organizationSetting.UserLabels
import org.zenvenix.creator.restapi.model.tourSettings.VideoSettings
import org.zenvenix.player.PlayerSDKUtils

/**
 * The customization center for Creator SDK theme
 */
class CreatorCustomizationCenter (context: Context){
    /**
     * Every getter looks up the theme through this context. The getters that cast it to Activity
     * need an Activity instance, or the cast throws ClassCastException.
     */
    var context: Context = context

    companion object{
        /**
         * Only setInstance assigns this; nothing else in the class writes it.
         */
        private var instance: CreatorCustomizationCenter? = null

        fun getInstance(): CreatorCustomizationCenter? {
            return instance
        }

        fun setInstance(createCustomizationCenter: CreatorCustomizationCenter?) {
            instance = createCustomizationCenter
        }

        /**
         * Returns the registered instance, or a new center built from the given context when none
         * is registered.
         */
        fun getOrCreate(context: Context): CreatorCustomizationCenter? {
            if (getInstance() == null)
                return CreatorCustomizationCenter(context)
            return getInstance()
        }

    }

    fun getSelectorStyle(): SelectorStyle? {
        // The step selector style is stored as a JSON string, and Gson maps it onto SelectorStyle.
        val selectorStyle = PlayerSDKUtils.getInstance().getCustomizeTheme(context as Activity).stepSelector
        return Gson().fromJson(selectorStyle, SelectorStyle::class.java)
    }

    fun getPopupDesignTheme(): PopupDesignTheme? {
        val stepPopupTheme = PlayerSDKUtils.getInstance().getCustomizeTheme(context as Activity).stepPopupTheme
        return Gson().fromJson(stepPopupTheme, PopupDesignTheme::class.java)
    }

    fun getTooltipSelectorColor(): String? {
        return PlayerSDKUtils.getInstance().getCustomizeTheme(context as Activity).tooltipSelectorColor
    }

    fun isPlayAudioEnabled(): Boolean? {
        return PlayerSDKUtils.getInstance().getCustomizeTheme(context as Activity).isPlayAudioEnable
    }

    fun isBrandLogoHidden(): Boolean? {
        return PlayerSDKUtils.getInstance().getCustomizeTheme(context as Activity).isHideBrandLogo
    }

    /**
     * Uses the context argument, not the stored field, to fetch the theme, which then draws the
     * logo into imageView.
     */
    fun showBrandLogo(context: Context, imageView: AppCompatImageView) {
        PlayerSDKUtils.getInstance().getCustomizeTheme(context).showBrandLogo(context, imageView)
    }

    fun getNotificationHeaderColor(): String? {
        return PlayerSDKUtils.getInstance().getCustomizeTheme(context).notificationHeaderColor
    }

    fun getUserLabels(): UserLabels? {
        val userLabels = PlayerSDKUtils.getInstance().getCustomizeTheme(context).userLabels
        return Gson().fromJson(userLabels, UserLabels::class.java)
    }

    fun isShowMeEnabled(): Boolean {
        return PlayerSDKUtils.getInstance().getCustomizeTheme(context).isShowMeEnable
    }


    fun isGuideMeEnabled(): Boolean {
        return PlayerSDKUtils.getInstance().getCustomizeTheme(context).isGuideMeEnable
    }

    /**
     * Merges slide images and texts field by field. An application value wins when it is non-null,
     * and the organization value fills any field still null. For example, suppose the application
     * sets lastSlideText but leaves firstSlide null, and the organization sets both. The result
     * keeps the application's lastSlideText and takes the organization's firstSlide.
     */
    fun buildVideoSettings(): VideoSettings{
        val sessionManager  = AppSessionManager(context)
        val appSetting = sessionManager.applicationSetting
        val organizationSetting = sessionManager.organization

        //Start from the default video settings, then fill them from the backend settings
        val videoSettings = VideoSettings()

        //Priority Higher level first so start from Applications setting
        val appCustomizationSettings: ICSDKOrgCustomizationSettings? = appSetting.appCustomizationSettings

        //Fill with organizationSetting if its not available in application setting
        val orgCustomizationSettings: ICSDKOrgCustomizationSettings? = organizationSetting.orgCustomizationSettings


        // Application values are copied only when non-null, so a null application field leaves the
        // VideoSettings() default for the organization pass to check.
        if (appCustomizationSettings != null){

            if (appCustomizationSettings.firstSlide != null){
                videoSettings.firstSlideImg = appCustomizationSettings.firstSlide
            }

            if (appCustomizationSettings.lastSlide != null){
                videoSettings.lastSlideImg = appCustomizationSettings.lastSlide
            }


            if (appCustomizationSettings.lastSlideText != null){
                videoSettings.lastSlideText = appCustomizationSettings.lastSlideText
            }

            if (appCustomizationSettings.firstSlideText != null){
                videoSettings.firstSlideText = appCustomizationSettings.firstSlideText
            }

        }

        // Only fields still null after the application pass are filled here, which is what gives
        // application settings priority. A null organization value leaves the field null.
        if (orgCustomizationSettings != null){

            //Update first slide with organization settings first slide only if its null from applications settings first slide
            if (videoSettings.firstSlideImg == null){
                videoSettings.firstSlideImg = orgCustomizationSettings.firstSlide
            }

            //Update last slide with organization settings last slide only if its null from applications settings last slide

            if (videoSettings.lastSlideImg == null){
                videoSettings.lastSlideImg = orgCustomizationSettings.lastSlide
            }


            if (videoSettings.lastSlideText == null){
                videoSettings.lastSlideText = orgCustomizationSettings.lastSlideText
            }

            if (videoSettings.firstSlideText == null){
                videoSettings.firstSlideText = orgCustomizationSettings.firstSlideText
            }

        }

        return videoSettings
    }
}
