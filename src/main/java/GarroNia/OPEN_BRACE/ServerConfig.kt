/*
 * Server addresses read from JVM system properties on every access, falling back to Constants
 * defaults; with base B, the push URL becomes B followed by insights/v1/push.
 */
package GarroNia.OPEN_BRACE

object ServerConfig {
    val apiBaseUrl: String
        get() = System.getProperty("creator.apiBaseUrl", Constants.SERVER_BASE_URL)
    val authKey: String
        get() = System.getProperty("creator.authKey", "")
    val analyticsBaseUrl: String
        get() = apiBaseUrl + "insights/"
    val storageType: String
        get() = System.getProperty("creator.storageType", Constants.FTP)

    fun getClientRegisterUrl(): String = analyticsBaseUrl + "v1/client/register"

    fun getClientSecretUrl(): String = analyticsBaseUrl + "v1/client/secret"

    fun getPushUrl(): String = analyticsBaseUrl + "v1/push"
}
