package org.zenvenix.creator

import android.app.Activity
import android.util.Log
import org.zenvenix.creator.util.AppSessionManager
import org.zenvenix.creator.util.CreatorApplication

object CreatorSDK {

    /**
     * Initialize the SDK
     * @param context - activity the SDK is started from
     * @param orgKey - organization key for initialization of SDK
     * @param secretKey - secret key for initialization of SDK
     */
    @JvmStatic
    fun initialize(context: Activity?, orgKey: String?, secretKey: String?) {
        // Every failed check logs and returns without building, so callers get no exception and
        // the SDK stays uninitialized.
        if(context == null){
            Log.e("CreatorSDK", "error: Application context should not be null")
            return
        }
        // Empty strings are rejected as well as null.
        if(orgKey.isNullOrEmpty()){
            Log.e("CreatorSDK", "error: OrganizationKey should not be null")
            return
        }
        if(secretKey.isNullOrEmpty()) {
            Log.e("CreatorSDK", "error: SecretKey should not be null")
            return
        }
        CreatorApplication.Builder(context, orgKey, secretKey, false).build()
    }
    /**
     * Initialize the SDK with single sign-on
     * @param context - activity the SDK is started from
     * @param jwt - Token for initialization of SDK
     * @param teamUrl - team url, the scheme is stripped before use
     */
    @JvmStatic
    fun initializeSSO(context: Activity?, jwt: String?, teamUrl: String?) {

        if(context == null){
            Log.e("CreatorSDK", "error: Application context should not be null")
            return
        }
        if(jwt.isNullOrEmpty()){
            Log.e("CreatorSDK", "error: Token should not be null")
            return
        }
        if(teamUrl.isNullOrEmpty()) {
            Log.e("CreatorSDK", "error: Team Url should not be null")
            return
        }

        var baseUrl = teamUrl
        if(baseUrl.contains("https://")){
            baseUrl = baseUrl.replace("https://","")
        }else if(baseUrl.contains("http://")){
            baseUrl = baseUrl.replace("http://","")
        }
        // The true flag selects SSO; jwt and baseUrl take the slots used for orgKey and secretKey
        // in initialize.
        CreatorApplication.Builder(context, jwt, baseUrl, true).build()

    }

    /**
     * clear creator sdk session data
     * @param context - activity used to reach the session storage
     */
    @JvmStatic
    fun clearSDKSession(context: Activity?) {
        // A null context is ignored silently.
        if(context != null)
            AppSessionManager(context).clearAll()
    }

}
