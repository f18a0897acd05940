/*
 * Holds one organization record as the REST API delivers it, with each property bound to its JSON
 * key through Gson's SerializedName. Parcelize generates the Parcelable code from the primary
 * constructor, so the object can be passed between Android components in an Intent or Bundle.
 * Several yes/no values, such as is_active, is_verified and is_suspend, arrive as strings rather
 * than booleans.
 */
package org.zenvenix.creator.restapi.model

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.android.parcel.Parcelize
import org.zenvenix.creator.restapi.model.organizationSetting.ICSDKOrgCustomizationSettings

/**
 * Gson builds this class without calling its constructor because there is no no-argument
 * constructor, so neither the non-null types nor the null defaults are enforced, and a key missing
 * from the JSON leaves its property null despite the declared type. orgCustomizationSettings has
 * no SerializedName, so Gson reads it from a key spelled exactly like the property. Only
 * constructor properties are written to and read from the Parcel, in declaration order.
 */
@Parcelize
class Organization(
    @SerializedName("organization_id")
    var organizationId: String,
    @SerializedName("name")
    var name: String,
    @SerializedName("about")
    var about: String,

    @SerializedName("image_id")
    var imageId: String,
    @SerializedName("orgkey")
    var orgkey: String,
    @SerializedName("bucket")
    var bucket: String,
    @SerializedName("settings")
    var settings: String,
    @SerializedName("is_active")
    var isActive: String,
    @SerializedName("creation_date")
    var creationDate: String,
    @SerializedName("modification_date")
    var modificationDate: String,
    @SerializedName("is_verified")
    var isVerified: String,
    @SerializedName("is_suspend")
    var isSuspend: String,
    @SerializedName("image_path")
    var imagePath: String,
    @SerializedName("image_url")
    var imageUrl: String,
    @SerializedName("role")
    var role: String,
    @SerializedName("id")
    var id: Int,
    @SerializedName("description")
    var description: String,
    @SerializedName("isOpen")
    var isOpen: Boolean,
    @SerializedName("isRegistrable")
    var isRegistrable: Boolean,
    @SerializedName("bannerUrl")
    var bannerUrl: String,
    @SerializedName("coBrandingLogo")
    var coBrandingLogo: String,
    @SerializedName("hostName")
    var hostName: String,
    @SerializedName("homePage")
    var homePage: String,
    @SerializedName("showSubBrandOnLogin")
    var showSubBrandOnLogin: Boolean,
    @SerializedName("showOnboarding")
    var showOnboarding: Boolean,
    @SerializedName("isOnboardingConfigurable")
    var isOnboardingConfigurable: Boolean,
    @SerializedName("enableRoleBasedAuthorization")
    var enableRoleBasedAuthorization: Boolean,
    @SerializedName("onboardingStepsNames")
    var onboardingStepsNames: List<String>,
    @SerializedName("enableAnalyticsReporting")
    var enableAnalyticsReporting: Boolean,
    @SerializedName("currentTodaysLearning")
    var currentTodaysLearning: String,
    @SerializedName("readableCardTypes")
    var readableCardTypes: List<String>,
    @SerializedName("fromAddress")
    var fromAddress: String,
    @SerializedName("memberPay")
    var memberPay: Boolean,

    @SerializedName("admin_settings")
    var adminSettings: String,

    @SerializedName("applications")
    var applications: MutableList<ApplicationData>? = null,

    var orgCustomizationSettings: ICSDKOrgCustomizationSettings? = null
) : Parcelable
