/*
 * Holds a signed-in user's account, tokens, CDN signature and organization, filled by Gson from
 * the JSON keys in the SerializedName annotations, or from the property name where none is given.
 * The class is Parcelable, so it can be passed between Android components. getAppRole turns the
 * stored original_role into a role for one app.
 */
package org.zenvenix.creator.restapi.model

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.android.parcel.Parcelize

/**
 * Parcelize generates the parcel code from the primary constructor, so every property listed here,
 * private ones included, is written and restored.
 */
@Parcelize
data class User(
    @SerializedName("user_id") var userId: String,
    @SerializedName("first_name") val firstName: String,
    @SerializedName("last_name") val lastName: String,
    @SerializedName("user_email") var userEmail: String,
    @SerializedName("user_key") val userKey: String,
    @SerializedName("image_id") private val imageId: String,
    @SerializedName("is_suspend") private val isSuspend: String,
    @SerializedName("settings") var settings: String,
    @SerializedName("image_url") val imageUrl: String,
    @SerializedName("is_verified") private val isVerified: String,
    @SerializedName("creation_date") private val creationDate: String,
    @SerializedName("modification_date") private val modificationDate: String,
    @SerializedName("relation_id") private val relationId: String,
    var original_role: String,
    @SerializedName("role")
    var role: String? = null,
    @SerializedName("organization_id") var organizationId: String,
    @SerializedName("org_role_id") private val orgRoleId: String,
    @SerializedName("refreshtoken") var refreshtoken: String,
    @SerializedName("keep_login") private val keepLogin: Int = 0,
    @SerializedName("is_paid") private val isPaid: Int = 0,
    @SerializedName("mandatory_pass_change") private val mandatoryPassChange: Int = 0,
    @SerializedName("app_access")
    private val appAccess: List<String>,
    @SerializedName("organization")
    val organization: Organization,
    @SerializedName("cdn_signature")
    var cdnSignature: String,
    @SerializedName("cdn_signature_expiry")
    var cdnSignatureExpiry: Int = 0,
    @SerializedName("accesstoken")
    var accesstoken: String,
    var email: String? = null,
    private val password: String,
    @SerializedName(value = "name", alternate = ["fullName"]) var name: String? = null,
    private val handle: String
) :
    Parcelable {
    // App admins own only the apps listed in their app access; other admins own every app.
    fun getAppRole(appId: String): String? {
        // Only original_role decides the result; the separate role property is never read here.
        when (original_role) {
            "app_admin" -> {
                // With appAccess ["a1"], appId "a1" gives "owner" and "b2" gives "creator"; an
                // empty list always gives "creator".
                return if (appAccess.size > 0 && appAccess.contains(appId)) {
                    "owner"
                } else {
                    "creator"
                }
            }
            "mg_admin", "partner_admin" -> {
                // These two roles return "owner" whatever appId is passed.
                return "owner"
            }
            else -> {
                // Any other value, such as "creator", comes back unchanged.
                return original_role
            }
        }
    }
}
