/*
 * Keeps one shared HTTP client whose interceptor rebuilds every outgoing request's headers from
 * this object's mutable state: access, refresh, service and authorization tokens, content type,
 * blob type and the multipart flag. Callers change that state through the setters and clear
 * methods, and the change takes effect on the next request. When a response is 401, the
 * interceptor reads the JSON "code". For "1007" it refreshes the tokens, saves them to the session
 * user and retries once; for "1003" it reloads tokens from the stored user and retries. The client
 * and interceptor are handed to TokenManager during construction, and getOrCreateInstance builds
 * the instance on first use.
 */
package GarroNia.OPEN_BRACE

import android.content.Context
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.Headers
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okio.Buffer
import org.json.JSONException
import org.json.JSONObject
import org.zenvenix.creator.restapi.model.TokenApiResponse
import org.zenvenix.creator.restapi.model.User
import org.zenvenix.creator.util.AppSessionManager
import timber.log.Timber

class ApiClient private constructor(context: Context) {
    private var tokenManager: TokenManager? = null
    private var interceptor: Interceptor? = null
    private var httpClient: OkHttpClient? = null
    private var accessToken: String? = null
    private var refreshToken: String? = null
    private var authorization: String? = null
    private var serviceToken: String? = null
    /**
     * When true, Content-Type is forced to multipart/form-data, overriding both the JSON default
     * and contentType.
     */
    private var multipartEnabled: Boolean = false
    private var sessionManager: AppSessionManager? = null
    /**
     * Overrides the JSON Content-Type, but is itself overridden by multipartEnabled.
     */
    private var contentType: String? = null
    private var extraType: String? = null
    private var blobType: String? = null

    init {
        init(context)
    }

    /**
     * Order matters: the interceptor must exist before createHttpClient, which builds a client
     * only when it is non-null, and both must be passed to TokenManager before build().
     */
    private fun init(context: Context) {
        appContext = context
        tokenManager = TokenManager.getInstance()
        tokenManager?.setBaseUrl(baseUrl)
        createInterceptor(context)
        createHttpClient(context)
        sessionManager = AppSessionManager(context)
        tokenManager?.setHttpClient(httpClient)
        tokenManager?.setInterceptor(interceptor)
        tokenManager?.build()
    }

    private fun createInterceptor(context: Context) {
        interceptor = Interceptor { chain ->
            try {
                val originalRequest = chain.request()
                // Headers are rebuilt from current field values on every request, and
                // builder.headers replaces the original request's whole header set.
                val headers = buildHeaders()
                val builder = originalRequest.newBuilder()
                builder.headers(headers.build())
                val request = builder.build()
                val response = chain.proceed(request)
                val t1 = System.nanoTime()
                // Only header names are logged so that tokens do not end up in the log
                Timber.i("Sending request %s on %s%n%s", request.url, chain.connection(), request.headers.names())
                Timber.v("REQUEST BODY BEGIN\n%s\nREQUEST BODY END", bodyToString(request))
                val t2 = System.nanoTime()
                Timber.v("Received response for %s in %.1fms%n%s", response.request.url, (t2 - t1) / 1e6, response.headers)
                if (response.code == 401) {
                    // peekBody reads at most 2048 bytes without consuming the body, so the
                    // original response can still be returned. A non-JSON body yields an empty
                    // object with no "code", so the 401 passes through unchanged.
                    val jsonObject = try { JSONObject(response.peekBody(2048).string()) } catch (e: JSONException) { JSONObject() }
                    if (jsonObject.has("code")) {
                        if (jsonObject.optString("code") == "1007") {
                            // Access token expired , retrieve the refresh token
                            this.refreshToken = sessionManager?.user?.refreshtoken
                            val refreshTokenApiResponse = refreshToken()
                            // If the refresh call fails (null) or reports error, nothing is
                            // retried and the original 401 is returned.
                            if (refreshTokenApiResponse != null) {
                                if (!refreshTokenApiResponse.error) {
                                    accessToken = refreshTokenApiResponse.data?.accesstoken
                                    this.refreshToken = refreshTokenApiResponse.data?.refreshtoken
                                    // A new access token has been retrieved
                                    // save the new tokens to the user and save this to a persistent store
                                    val user = sessionManager?.user
                                    user?.accesstoken = accessToken.toString()
                                    user?.refreshtoken = this@ApiClient.refreshToken.toString()
                                    sessionManager?.saveUser(user)
                                    if (accessToken != null) {
                                        // The header builder from the first attempt is reused, so
                                        // every other header stays and set only replaces the token
                                        // values.
                                        headers.set("AccessToken", accessToken!!)
                                    }
                                    if (this@ApiClient.refreshToken != null) {
                                        if (refreshTokenEnabled) {
                                            headers.set("RefreshToken", this@ApiClient.refreshToken!!)
                                        }
                                    }
                                    val newBuilder = request.newBuilder()
                                    newBuilder.headers(headers.build())
                                    // The 401 response is closed so its resources are released
                                    // before the request is sent again.
                                    response.close()
                                    // The retried response goes back without being inspected, so a
                                    // second 401 reaches the caller as is and each request is
                                    // retried at most once here.
                                    return@Interceptor chain.proceed(newBuilder.build())
                                }
                            }
                        } else if (jsonObject.optString("code") == "1003") {
                            // if the user is not null & has valid token credentials, proceed with creating a new request with new accesstoken and make a successful call
                            val user: User? = sessionManager?.user
                            if (user != null) {
                                // set the accesstoken and refresh token to request's header and proceed
                                accessToken = user.accesstoken
                                // These assignments also change the fields, so all later requests
                                // carry the stored tokens too.
                                refreshToken = user.refreshtoken
                                if (accessToken != null) {
                                    headers.set("AccessToken", accessToken!!)
                                }
                                if (refreshToken != null) {
                                    if (refreshTokenEnabled) {
                                        headers.set("RefreshToken", refreshToken!!)
                                    }
                                }
                                val newBuilder = request.newBuilder()
                                newBuilder.headers(headers.build())
                                response.close()
                                return@Interceptor chain.proceed(newBuilder.build())
                            }
                        }
                    }
                }
                // Reached for every non-401 response and for any 401 whose code is not handled
                // above.
                response
            } catch (e: Throwable) {
                Timber.e("Exception caught in DefaultInterceptor intercept ==>> %s ", e.message)
                // Non-IOExceptions are wrapped so callers receive every failure as an IOException.
                throw e as? IOException ?: IOException(e)
            }
        }
    }

    private fun createHttpClient(context: Context) {
        // The first assignment is replaced below. If the interceptor is null, httpClient ends up
        // null.
        httpClient = OkHttpClient()
        val builder = interceptor?.let {
            OkHttpClient.Builder()
                .addInterceptor(it)
                .connectTimeout(120, TimeUnit.SECONDS)
                .readTimeout(120, TimeUnit.SECONDS)
                .writeTimeout(120, TimeUnit.SECONDS)
        }
        httpClient = builder?.build()
    }

    /**
     * Writes a copy of the body into an okio Buffer and decodes it as UTF-8. Any exception,
     * including a request with no body, gives the fixed fallback text.
     */
    private fun bodyToString(request: Request): String {
        return try {
            val copy = request.newBuilder().build()
            val buffer = Buffer()
            copy.body!!.writeTo(buffer)
            buffer.readUtf8()
        } catch (e: Exception) {
            "did not work"
        }
    }

    /**
     * Content-Type is set up to three times and set replaces the earlier value, so the last one
     * wins. Example: with refreshTokenEnabled, contentType = video/mp4 and multipart on, the
     * header ends as multipart/form-data. AppKey is sent on every request.
     */
    private fun buildHeaders(): Headers.Builder {
        val headers = Headers.Builder()
        headers.set(APP_KEY_HEADER, appKey)
        if (refreshTokenEnabled) {
            headers.set(CONTENT_TYPE_HEADER, JSON_CONTENT_TYPE)
            headers.set(ACCEPT_HEADER, JSON_ACCEPT_TYPE)
        }
        if (contentType != null) {
            headers.set(CONTENT_TYPE_HEADER, contentType!!)
        }
        if (multipartEnabled) {
            headers.set(CONTENT_TYPE_HEADER, MULTIPART_CONTENT_TYPE)
        }
        if (blobType != null) {
            headers.set(BLOB_TYPE_HEADER, blobType!!)
        }
        if (accessToken != null) {
            headers.set(ACCESS_TOKEN_HEADER, accessToken!!)
        }
        if (serviceToken != null) {
            headers.set(SERVICE_TOKEN_HEADER, serviceToken!!)
        }
        // The refresh token is sent only while the global refreshTokenEnabled flag is on, even
        // when a token is set.
        if (refreshToken != null && refreshTokenEnabled) {
            headers.set(REFRESH_TOKEN_HEADER, refreshToken!!)
        }
        if (authorization != null) {
            headers.set(AUTHORIZATION_HEADER, authorization!!)
        }
        return headers
    }

    fun getTokenManager(): TokenManager? = tokenManager

    fun getAccessToken(): String? {
        return accessToken
    }

    /**
     * Like the other setters and clear methods, this only changes a field; it takes effect when
     * buildHeaders runs for the next request.
     */
    fun setAccessToken(accessToken: String?) {
        this.accessToken = accessToken
    }

    fun clearServiceToken() {
        serviceToken = null
    }

    fun clearAccessToken() {
        accessToken = null
    }

    fun setRefreshToken(refreshToken: String?) {
        this.refreshToken = refreshToken
    }

    fun setAuthorization(authorization: String?) {
        this.authorization = authorization
    }

    fun setServiceToken(serviceToken: String?) {
        this.serviceToken = serviceToken
    }

    fun enableMultipart() {
        multipartEnabled = true
    }

    fun disableMultipart() {
        multipartEnabled = false
    }

    fun clearAuthorization() {
        authorization = null
    }

    fun clearBlobType() {
        blobType = null
    }


    /**
     * Has the same effect as clearContentType.
     */
    fun resetContentType() {
        contentType = null
    }

    fun clearContentType() {
        contentType = null
    }

    /**
     * Ignored while multipart is enabled, because the multipart Content-Type is applied later.
     */
    fun setVideoContentType() {
        contentType = VIDEO_MP4_TYPE
    }

    fun setAnyContentType() {
        contentType = ANY_MEDIA_TYPE
    }

    fun setBlockBlobType() {
        blobType = BLOCK_BLOB_VALUE
    }

    /**
     * Initiate refresh token call and retrieve new set of tokens
     */
    fun refreshToken(): TokenApiResponse? {
        // Runs the token call synchronously on the calling thread; from the interceptor that is
        // the thread of the request being retried. It returns null when the call throws
        // IOException or gives no body.
        var tokenApiResponse: TokenApiResponse? = null
        try {
            val refreshTokenRequest = TokenManager.getInstance().api.getToken()
            val refreshTokenResponse = refreshTokenRequest!!.execute()
            tokenApiResponse = refreshTokenResponse.body()
        } catch (e: IOException) {
            // The failure is logged only when SDK debug logging is on; either way the caller gets
            // null.
            if (SdkUiHelper.debugLogging) {
                Timber.e("Exception caught in refreshToken %s", e.message)
            }
        }

        return tokenApiResponse
    }

    companion object {

        // Content-type header in Json response
        private val CONTENT_TYPE_HEADER = "Content-Type"
        private val ACCEPT_HEADER = "Accept"
        private val USER_AGENT_HEADER = "User-Agent"
        private val VERSION_NUMBER_HEADER = "X-Version-Number"
        private val BUILD_NUMBER_HEADER = "X-Build-Number"
        private val AUTH_TOKEN_HEADER = "X-Auth-Token"
        private val JSON_CONTENT_TYPE = "application/json"
        private val JSON_ACCEPT_TYPE = "application/json"
        private val CLIENT_NAME = "Acme-Android"
        private val APP_KEY_HEADER = "AppKey"
        private val USER_KEY_HEADER = "UserKey"
        private val REFRESH_TOKEN_HEADER = "RefreshToken"
        private val AUTHORIZATION_HEADER = "Authorization"
        private val ACCESS_TOKEN_HEADER = "AccessToken"
        private val GOOGLE_TOKEN_HEADER = "GoogleToken"

        private val MULTIPART_CONTENT_TYPE = "multipart/form-data"
        private val BLOB_TYPE_HEADER = "x-ms-blob-type"
        private val BLOCK_BLOB_VALUE = "BlockBlob"
        private val VIDEO_MP4_TYPE = "video/mp4"
        private val ANY_MEDIA_TYPE = "*/*"
        private val SERVICE_TOKEN_HEADER = "EdcastToken"

        /**
         * Read from ServerConfig once, when the companion is first initialized, and passed to
         * TokenManager in init.
         */
        private val baseUrl = ServerConfig.apiBaseUrl
        private val appKey = ServerConfig.authKey
        val analyticsBaseUrl = ServerConfig.analyticsBaseUrl
        val storageType = ServerConfig.storageType
        /**
         * A global switch for all users of the class: it controls the JSON Content-Type and Accept
         * headers and whether the RefreshToken header is sent.
         */
        var refreshTokenEnabled = true

        private var instance: ApiClient? = null
        private var appContext: Context? = null

        /**
         * appContext is overwritten on every call, but only the first call's context builds the
         * client. The null check is repeated inside the lock on TokenManager's class so that
         * concurrent first calls create one instance.
         */
        fun getOrCreateInstance(context: Context): ApiClient? {
            appContext = context
            if (instance == null) {
                synchronized(TokenManager::class.java) {
                    if (instance == null) {
                        instance = ApiClient(context)
                    }
                }
            }
            return instance
        }
    }

}
