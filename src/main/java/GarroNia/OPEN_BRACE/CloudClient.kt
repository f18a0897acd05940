/*
 * Wraps a callback-style token manager service in RxJava 1 Singles, so the creator app's login,
 * tour, category, step, media, analytics and organization requests can be subscribed to. Each
 * request method on the stored CloudClient returns Single.create with a lambda that forwards to a
 * private companion function. That function issues the call through the shared services object and
 * turns the Retrofit callback into onSuccess or onError on the subscriber. Most of these functions
 * hand a non-2xx reply whose error body is a JSON object to onSuccess as the normal response type.
 * The constructor, reached through getInstance(context), must run first, because it fills the
 * companion's restService and services.
 */
package GarroNia.OPEN_BRACE

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import java.io.IOException
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody
import org.json.JSONException
import org.json.JSONObject
import org.zenvenix.creator.restapi.model.AllApplicationApiResponse
import org.zenvenix.creator.restapi.model.ApplicationRequestData
import org.zenvenix.creator.restapi.model.ApplicationResponse
import org.zenvenix.creator.restapi.model.AudioFileApiResponse
import org.zenvenix.creator.restapi.model.Base64ImageRequest
import org.zenvenix.creator.restapi.model.CDNSignatureResponse
import org.zenvenix.creator.restapi.model.CategoryListApiResponse
import org.zenvenix.creator.restapi.model.CategoryPostApiResponse
import org.zenvenix.creator.restapi.model.CategoryPostBody
import org.zenvenix.creator.restapi.model.CategoryRequestData
import org.zenvenix.creator.restapi.model.ClientSecretApiResponse
import org.zenvenix.creator.restapi.model.ClientSecretBody
import org.zenvenix.creator.restapi.model.DeleteCategoryApiResponse
import org.zenvenix.creator.restapi.model.DeleteCategoryBody
import org.zenvenix.creator.restapi.model.EditCategoryBody
import org.zenvenix.creator.restapi.model.FileUploadResponse
import org.zenvenix.creator.restapi.model.ForgotPasswordResponse
import org.zenvenix.creator.restapi.model.GuideRequestData
import org.zenvenix.creator.restapi.model.ImageResponseData
import org.zenvenix.creator.restapi.model.InsightAnalyticsPushClientBody
import org.zenvenix.creator.restapi.model.LogInBody
import org.zenvenix.creator.restapi.model.LogInOtpVerifyBody
import org.zenvenix.creator.restapi.model.LogInResendOtpVerifyBody
import org.zenvenix.creator.restapi.model.LogInResponse
import org.zenvenix.creator.restapi.model.LogoutResponse
import org.zenvenix.creator.restapi.model.PublishCategoryApiResponse
import org.zenvenix.creator.restapi.model.PublishCategoryBody
import org.zenvenix.creator.restapi.model.PushClientApiResponse
import org.zenvenix.creator.restapi.model.RegisterClientApiResponse
import org.zenvenix.creator.restapi.model.SSOLoginBody
import org.zenvenix.creator.restapi.model.StepDeleteApiResponse
import org.zenvenix.creator.restapi.model.StepDeleteBody
import org.zenvenix.creator.restapi.model.StepPostApiResponse
import org.zenvenix.creator.restapi.model.StepPostBody
import org.zenvenix.creator.restapi.model.StepUpdateOrderApiResponse
import org.zenvenix.creator.restapi.model.StepUpdateOrderBody
import org.zenvenix.creator.restapi.model.TourApiResponse
import org.zenvenix.creator.restapi.model.TourDeleteApiResponse
import org.zenvenix.creator.restapi.model.TourDeleteBody
import org.zenvenix.creator.restapi.model.TourEditBody
import org.zenvenix.creator.restapi.model.TourListApiObject
import org.zenvenix.creator.restapi.model.TourPostApiResponse
import org.zenvenix.creator.restapi.model.TourPostBody
import org.zenvenix.creator.restapi.model.TourPublishApiResponse
import org.zenvenix.creator.restapi.model.TourPublishBody
import org.zenvenix.creator.restapi.model.TourUnlockApiResponse
import org.zenvenix.creator.restapi.model.TourUnlockBody
import org.zenvenix.creator.restapi.model.VideoPathInfoResponse
import org.zenvenix.creator.restapi.model.VideoUploadResponse
import org.zenvenix.creator.restapi.model.organizationSetting.OrganizationApiResponse
import org.zenvenix.creator.util.CreatorApplication
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import rx.Single
import rx.SingleSubscriber
import timber.log.Timber

/*
 * A client that can be used to interact with the cloud REST API
 */
class CloudClient private constructor(context: Context) {
    /**
     * Holds the context passed to the first getInstance(context) call, because later calls return
     * the stored instance. Companion functions read it through getContextOf so they can call
     * ApiClient.getOrCreateInstance when they change token, header or multipart settings around a
     * request.
     */
    private val context: Context = context

    /**
     * Fills the companion's shared restService and services, so every companion request function
     * sends its call through the same ApiClient and token manager. Both results are forced
     * non-null with !!, so a null from getOrCreateInstance or getTokenManager throws here. In that
     * case getInstance never gets to assign cloudInstance, and the next getInstance(context) call
     * tries again.
     */
    init {
        restService = ApiClient.getOrCreateInstance(context = context)!!
        services = restService.getTokenManager()!!
    }

    /**
     * Read the first entry of the "message" array of an error body
     *
     * @param responseBody body to read
     * @return message or null when it cannot be read
     */
    private fun getMessageFromResponse(responseBody: ResponseBody?): String? {
        try {
            // optJSONArray returns null when "message" is missing or is not an array, and that
            // falls through to the final return null. An empty array makes getString(0) throw
            // JSONException, which is also turned into null. For the body {"message":["Not
            // found"]} the result is "Not found". The body is expected to be non-null because of
            // the !!.
            val messages = JSONObject(responseBody!!.string()).optJSONArray("message")
            if (messages != null) {
                return messages.getString(0)
            }
        } catch (ex: IOException) {
            if (SdkUiHelper.debugLogging) {
                Timber.e("Exception caught in getMessageFromResponse %s", ex.message)
            }
            return null
        } catch (ex: JSONException) {
            if (SdkUiHelper.debugLogging) {
                Timber.e("Exception caught in getMessageFromResponse %s", ex.message)
            }
            return null
        }
        return null
    }

    /**
     * Parse a response body as a json object
     *
     * @param errorBody body to read
     * @return json object or null when it cannot be parsed
     */
    private fun getResponseJson(errorBody: ResponseBody?): JSONObject? {
        try {
            // Only a top-level JSON object is accepted. A JSON array or plain text raises
            // JSONException and the method returns null. Callers take that null as the signal to
            // fall back to parseMessageResponse. string() reads the whole body stream into memory
            // before parsing.
            return JSONObject(errorBody!!.string())
        } catch (ex: IOException) {
            if (SdkUiHelper.debugLogging) {
                Timber.e("Exception caught in getResponse %s", ex.message)
            }
        } catch (ex: JSONException) {
            if (SdkUiHelper.debugLogging) {
                Timber.e("Exception caught in getResponse %s", ex.message)
            }
        }
        return null
    }

    /**
     * Start new session or verify existing one using provided auth credentials
     *
     * @param logInBody valid request to login
     * @return new or existing session
     */
    fun logIn(logInBody: LogInBody?): Single<LogInResponse>? {
        // Nothing is sent until the Single is subscribed. Each subscription runs the lambda again,
        // so subscribing twice sends two login requests. The companion logIn can deliver an HTTP
        // error reply as a LogInResponse through onSuccess, so callers check the response fields
        // as well as onError.
        return Single.create<LogInResponse> { subscriber -> logIn(logInBody, this, subscriber) }
    }

    /**
     * logout through auth services
     */
    fun logOut(): Single<LogoutResponse>? {
        // Each subscription triggers one logout call. An error reply whose body parses as a JSON
        // object still arrives as a LogoutResponse in onSuccess, so a rejected logout does not
        // always surface through onError.
        return Single.create<LogoutResponse> { subscriber -> logOut(this, subscriber) }
    }

    /**
     * Start sso session using provided auth credentials
     *
     * @param logInBody valid request to login
     * @param accessToken token after login
     * @return new session
     */
    fun ssoLogIn(logInBody: SSOLoginBody?, accessToken: String?): Single<LogInResponse>? {
        // The access token is not applied here. The companion ssoLogIn puts it on the ApiClient
        // just before sending and clears it again once the reply or the network failure comes
        // back.
        return Single.create<LogInResponse> { subscriber -> ssoLogIn(this, accessToken, logInBody, subscriber) }
    }

    /**
     * get CDN signatures through auth services
     */
    fun getCdnSignature(organizationId: String?): Single<CDNSignatureResponse>? {
        // The organization id is passed through unchanged. This call does not keep the returned
        // signature. A caller that wants it stored for later use passes it to setCdnSignature.
        return Single.create<CDNSignatureResponse> { subscriber -> getCdnSignature(organizationId, this, subscriber) }
    }

    /**
     * forgot user password through auth services
     *
     * @param email user email id
     * @return json response object
     */
    fun forgotPassword(email: String?): Single<ForgotPasswordResponse>? {
        // Subscribing sends the email to the forgot-password call. A successful body and a JSON
        // error body are both delivered through onSuccess as a ForgotPasswordResponse, so the
        // response's own fields tell whether the server accepted the request.
        return Single.create<ForgotPasswordResponse> { subscriber -> forgotPassword(email, this, subscriber) }
    }

    /**
     * user verification through auth services
     *
     * @param logInBody valid request to verify the otp
     * @return json response object
     */
    fun verifyOtp(logInBody: LogInOtpVerifyBody?): Single<LogInResponse>? {
        // The result has the same LogInResponse type as logIn, so a failed verification that
        // returns a JSON error body comes back through onSuccess, and its fields such as code show
        // the outcome.
        return Single.create<LogInResponse> { subscriber -> verifyOtp(logInBody, this, subscriber) }
    }

    /**
     * resend the user verification otp through auth services
     *
     * @param logInBody valid request to resend the otp
     * @return json response object
     */
    fun resendVerifyOtp(logInBody: LogInResendOtpVerifyBody?): Single<LogInResponse>? {
        // Resending the code uses the same translation as verifyOtp. A JSON error body becomes a
        // LogInResponse success value, and only a network failure or an error body that is not
        // JSON reaches onError.
        return Single.create<LogInResponse> { subscriber -> resendVerifyOtp(logInBody, this, subscriber) }
    }

    /**
     * Start new session or verify existing one using provided auth credentials
     *
     * @param logInBody valid request to login
     * @return new or existing session
     */
    fun logInChecked(logInBody: LogInBody?): Single<LogInResponse>? {
        // Unlike logIn, the companion logInChecked turns every reply into onError except a
        // successful body that carries data and has code 1000 or 1015. Subscribers here therefore
        // only see those accepted logins in onSuccess.
        return Single.create<LogInResponse> { subscriber -> logInChecked(logInBody, this, subscriber) }
    }

    /**
     * Retrieve list of categories
     *
     * @param categoryRequestData data for category list
     * @return category list response
     */
    fun getCategories(categoryRequestData: CategoryRequestData?): Single<CategoryListApiResponse>? {
        // The request data must not be null. The companion function dereferences it with !! and
        // spreads its fields into separate arguments for the service call.
        return Single.create<CategoryListApiResponse> { subscriber -> getCategories(categoryRequestData, this, subscriber) }
    }

    /**
     * Retrieve list of applications
     *
     * @param applicationRequestData data for application list
     * @return application list response
     */
    fun getApplications(applicationRequestData: ApplicationRequestData?): Single<AllApplicationApiResponse>? {
        // As with getCategories, the request must be non-null. The companion function splits its
        // paging, organization, type and mobile app fields into positional service arguments.
        return Single.create<AllApplicationApiResponse> { subscriber -> getApplications(applicationRequestData, this, subscriber) }
    }

    /**
     * Unlike most wrappers here, this one takes a non-null id and returns a non-null Single. Each
     * subscription fetches one application through the companion getApplication, which applies the
     * same error-body-to-success translation as the list calls.
     */
    fun getApplication(applicationId: String): Single<ApplicationResponse> {
        return Single.create<ApplicationResponse> { subscriber -> getApplication(applicationId, this, subscriber) }
    }

    /**
     * Retrieve list of tours
     *
     * @param tourRequestData data for tour list
     * @return list of tour count and tour details
     */
    fun getTourList(tourRequestData: GuideRequestData?): Single<TourListApiObject>? {
        return Single.create<TourListApiObject> { subscriber -> getTourList(tourRequestData, this, subscriber) }
    }

    /**
     * Same shape and result type as getTourList, but routed to the token manager's
     * getTourListForGuide call. The whole GuideRequestData object is passed on rather than split
     * into fields.
     */
    fun getTourListForGuide(tourRequestData: GuideRequestData?): Single<TourListApiObject>? {
        return Single.create<TourListApiObject> { subscriber -> getTourListForGuide(tourRequestData, this, subscriber) }
    }

    /**
     * Retrieve a page of tours
     *
     * @return list of tour count and tour details
     */
    fun getTourListPaged(
        limit: Int,
        offset: Int,
        organizationId: String?,
        publishedGuides: String?,
        search: String?
    ): Single<TourListApiObject>? {
        // The paging values go to the service unchanged. Example: limit 20 with offset 40 asks for
        // the third page of twenty. The companion getTourListPaged does not parse error bodies, so
        // any non-2xx reply ends in onError instead of a TourListApiObject.
        return Single.create<TourListApiObject> { subscriber ->
            getTourListPaged(limit, offset, organizationId, publishedGuides, search, subscriber)
        }
    }

    /**
     * get tour details for tour id
     *
     * @param tourId   ID of tour
     * @return tour details
     */
    fun getTour(tourId: String?): Single<TourApiResponse>? {
        // Each subscription sends one getTour call for the id. A JSON error reply is still
        // deserialised into a TourApiResponse and passed to onSuccess.
        return Single.create<TourApiResponse> { subscriber -> getTour(tourId, this, subscriber) }
    }

    /**
     * get tour details for tour id in a language
     *
     * @param tourId   ID of tour
     * @param language language of the tour's texts
     * @return tour details
     */
    fun getTourByKey(tourId: String?, language: String?): Single<TourApiResponse>? {
        // Passes both the tour id and the language to getTourByKey. The result and error handling
        // match getTour, so a JSON error body also arrives as a TourApiResponse success.
        return Single.create<TourApiResponse> { subscriber -> getTourByKey(tourId, language, this, subscriber) }
    }

    /**
     * delete a category from tour list page
     *
     * @param deleteCategoryBody request to delete a category from tour list page
     * @return delete category response from tour list page
     */
    fun deleteCategory(deleteCategoryBody: DeleteCategoryBody?): Single<DeleteCategoryApiResponse>? {
        // The body is forwarded as given, including null. The reply, or a JSON error body, is
        // delivered as a DeleteCategoryApiResponse.
        return Single.create<DeleteCategoryApiResponse> { subscriber -> deleteCategory(deleteCategoryBody, this, subscriber) }
    }

    /**
     * Publish category through services
     *
     * @param categoryBody valid request to publish category
     * @return publish category response
     */
    fun publishCategory(categoryBody: PublishCategoryBody?): Single<PublishCategoryApiResponse>? {
        // Forwards the publish request. Whether publishing succeeded is read from the
        // PublishCategoryApiResponse fields, because JSON error replies are also delivered through
        // onSuccess.
        return Single.create<PublishCategoryApiResponse> { subscriber -> publishCategory(categoryBody, this, subscriber) }
    }

    /**
     * tapped on category from tour list page
     *
     * @param tourUnlockBody request to tap on category from tour list page
     * @return tour unlocked status from category response from tour list page
     */
    fun unlockTour(tourUnlockBody: TourUnlockBody?): Single<TourUnlockApiResponse>? {
        // Sends the unlock request for the tapped tour. The TourUnlockApiResponse, taken from a
        // success or a JSON error body, carries the unlocked status.
        return Single.create<TourUnlockApiResponse> { subscriber -> unlockTour(tourUnlockBody, this, subscriber) }
    }

    /**
     * delete a tour from tour list page
     *
     * @param deleteTourBody request to tap on delete a tour from tour list page
     * @return delete tour response from tour list page
     */
    fun deleteTour(deleteTourBody: TourDeleteBody?): Single<TourDeleteApiResponse>? {
        // Forwards the delete request. A JSON error reply becomes a TourDeleteApiResponse success
        // value, the same as a normal reply.
        return Single.create<TourDeleteApiResponse> { subscriber -> deleteTour(deleteTourBody, this, subscriber) }
    }

    /**
     * publish tour through services
     *
     * @param tourPublishBody valid request to publish a tour
     * @return publish tour status
     */
    fun publishTour(tourPublishBody: TourPublishBody?): Single<TourPublishApiResponse>? {
        // Forwards the publish request for a tour. The reply, or a JSON error body, reaches the
        // subscriber as a TourPublishApiResponse.
        return Single.create<TourPublishApiResponse> { subscriber -> publishTour(tourPublishBody, this, subscriber) }
    }

    /**
     * Edit an tour through services
     *
     * @param editTourBody valid request to edit a tour
     * @return edited tour object
     */
    fun editTour(editTourBody: TourEditBody?): Single<TourPostApiResponse>? {
        // Edits a tour but yields the same TourPostApiResponse type as createTour, so callers can
        // handle created and edited tours the same way.
        return Single.create<TourPostApiResponse> { subscriber -> editTour(editTourBody, this, subscriber) }
    }

    /**
     * Edit a category through services
     *
     * @param editCategoryBody valid request to edit a category
     * @return edited category object
     */
    fun editCategory(editCategoryBody: EditCategoryBody?): Single<CategoryPostApiResponse>? {
        // Edits a category and yields the same CategoryPostApiResponse type as createCategory.
        return Single.create<CategoryPostApiResponse> { subscriber -> editCategory(editCategoryBody, this, subscriber) }
    }

    /**
     * Update a step through services
     *
     * @param postStepBody valid request to update the step
     * @return updated step object
     */
    fun updateStep(postStepBody: StepPostBody?): Single<StepPostApiResponse>? {
        // updateStep and postSteps take the same StepPostBody and return StepPostApiResponse. This
        // one goes to the service's updateStep call.
        return Single.create<StepPostApiResponse> { subscriber -> updateStep(postStepBody, this, subscriber) }
    }

    /**
     * Create steps through services
     *
     * @param postStepBody valid request to create steps
     * @return posted steps object
     */
    fun postSteps(postStepBody: StepPostBody?): Single<StepPostApiResponse>? {
        // Goes to the service's postSteps call. Its companion function also logs network failures
        // when debug logging is on.
        return Single.create<StepPostApiResponse> { subscriber -> postSteps(postStepBody, this, subscriber) }
    }

    /**
     * Create tour through services
     *
     * @param postTourBody valid request to create tour
     * @return posted tour object
     */
    fun createTour(postTourBody: TourPostBody?): Single<TourPostApiResponse>? {
        // Each subscription creates one tour. Resubscribing sends another create request with the
        // same body.
        return Single.create<TourPostApiResponse> { subscriber -> createTour(postTourBody, this, subscriber) }
    }

    /**
     * Create category through services
     *
     * @param categoryBody valid request to create category
     * @return new category session
     */
    fun createCategory(categoryBody: CategoryPostBody?): Single<CategoryPostApiResponse>? {
        // Each subscription creates one category. A JSON error reply comes back as a
        // CategoryPostApiResponse success value.
        return Single.create<CategoryPostApiResponse> { subscriber -> createCategory(categoryBody, this, subscriber) }
    }

    /**
     * delete a step through services
     *
     * @param deleteStepBody request to delete a step
     * @return deleted step object
     */
    fun deleteStep(deleteStepBody: StepDeleteBody?): Single<StepDeleteApiResponse>? {
        // Sends the step delete request. The reply, or a parsed JSON error body, is delivered as a
        // StepDeleteApiResponse.
        return Single.create<StepDeleteApiResponse> { subscriber -> deleteStep(deleteStepBody, this, subscriber) }
    }

    /**
     * update the step order through services
     *
     * @param updateStepOrderBody request to update a step order
     * @return updated step order object
     */
    fun updateStepOrder(updateStepOrderBody: StepUpdateOrderBody?): Single<StepUpdateOrderApiResponse>? {
        // Sends the new step order in one request. The reply, or a parsed JSON error body, is
        // delivered as a StepUpdateOrderApiResponse.
        return Single.create<StepUpdateOrderApiResponse> { subscriber -> updateStepOrder(updateStepOrderBody, this, subscriber) }
    }

    /**
     * get audio file
     *
     * @return audio file object
     */
    fun getAudioFile(audioText: String?, language: String?): Single<AudioFileApiResponse>? {
        // The text and language go to the service's getAudioFile call unchanged. The result, or a
        // JSON error body, is delivered as an AudioFileApiResponse.
        return Single.create<AudioFileApiResponse> { subscriber -> getAudioFile(audioText, language, this, subscriber) }
    }

    /**
     * upload image
     *
     * @return image response
     */
    fun uploadImage(body: RequestBody?, organizationId: String?): Single<ImageResponseData>? {
        // The request body and organization id are passed through as given. Its companion
        // function, unlike some others here, reports an exception thrown while issuing the call
        // through onError.
        return Single.create<ImageResponseData> { subscriber -> uploadImage(body, organizationId, this, subscriber) }
    }

    /**
     * upload image loacl file
     *
     * @param base64ImageRequest request
     * @return image response
     */
    fun uploadBase64Image(base64ImageRequest: Base64ImageRequest?): Single<ImageResponseData>? {
        // Sends an image encoded inside the request object instead of as a raw body. It returns
        // the same ImageResponseData type as uploadImage.
        return Single.create<ImageResponseData> { subscriber -> uploadBase64Image(base64ImageRequest, this, subscriber) }
    }

    /**
     * download image
     *
     * @return response
     */
    fun downloadImage(url: String?): Single<ResponseBody>? {
        // Returns the raw ResponseBody, so the subscriber owns the stream and reads it. Error
        // replies are not parsed; they only produce onError.
        return Single.create<ResponseBody> { subscriber -> downloadImage(url, subscriber) }
    }

    /**
     * post client secret map for this user account
     *
     * @return response
     */
    fun registerClient(url: String?): Single<RegisterClientApiResponse>? {
        // Takes a full url rather than ids. The companion function does not parse error bodies, so
        // a non-2xx reply ends in onError.
        return Single.create<RegisterClientApiResponse> { subscriber -> registerClient(url, subscriber) }
    }

    /**
     * get client secret based on provided store key
     *
     * @return response
     */
    fun getClientSecret(
        url: String?,
        clientSecretBody: ClientSecretBody?
    ): Single<ClientSecretApiResponse>? {
        // Sends the url together with the body to getClientSecret. Any non-2xx reply ends in
        // onError without any parsing.
        return Single.create<ClientSecretApiResponse> { subscriber ->
            getClientSecret(url, clientSecretBody, subscriber)
        }
    }

    /**
     * send analytics event to integrated applications
     *
     * @return response
     */
    fun pushAnalyticsEvent(
        url: String?,
        pushClientBody: InsightAnalyticsPushClientBody?
    ): Single<PushClientApiResponse>? {
        // Sends one analytics event per subscription to the given url. A non-2xx reply only logs
        // its HTTP status and signals onError.
        return Single.create<PushClientApiResponse> { subscriber ->
            pushAnalyticsEvent(url, pushClientBody, subscriber)
        }
    }

    /**
     * Upload a video through services
     *
     * @return new upload video info
     */
    fun uploadVideo(
        location: String?,
        body: RequestBody?,
        isChunked: Boolean
    ): Single<VideoUploadResponse>? {
        // The companion uploadVideo takes isChunked as its first argument, in a different order
        // from this method's parameters. When editing either side, check the order, because
        // location and body are both passed positionally after it.
        return Single.create<VideoUploadResponse> { subscriber ->
            uploadVideo(isChunked, this, location, body, subscriber)
        }
    }

    /**
     * Download a video through services
     *
     * @return video response body
     */
    fun downloadVideo(location: String?): Single<ResponseBody>? {
        // Returns the raw video ResponseBody for the subscriber to read. A non-2xx reply becomes a
        // Throwable that carries the HTTP status.
        return Single.create<ResponseBody> { subscriber -> downloadVideo(location, subscriber) }
    }

    /**
     * Get a video information through services
     *
     * @return video path info
     */
    fun getVideoInformation(
        fileType: String?,
        mime: String?,
        organizationId: String?
    ): Single<VideoPathInfoResponse>? {
        // Asks for the upload path information for a file of the given type and MIME type. Its
        // companion function changes refresh and header settings only for the duration of this
        // call.
        return Single.create<VideoPathInfoResponse> { subscriber ->
            getVideoInformation(this, fileType, mime, organizationId, subscriber)
        }
    }

    /**
     * Upload a file through services
     *
     * @return new upload file info
     */
    fun uploadFile(location: String?, body: MultipartBody.Part?): Single<FileUploadResponse>? {
        // Sends one multipart part to location. The companion turns multipart and any-content-type
        // on for this request and resets them once the reply or failure arrives.
        return Single.create<FileUploadResponse> { subscriber -> uploadFile(this, location, body, subscriber) }
    }

    /**
     * Fetch the organization details
     *
     * @return new Organization object info
     */
    fun getOrganization(organizationId: String?): Single<OrganizationApiResponse>? {
        // A JSON error body is accepted as a success only when its code is 1007. Any other failed
        // reply ends in onError.
        return Single.create<OrganizationApiResponse> { subscriber -> getOrganization(organizationId, this, subscriber) }
    }

    /**
     * Stores the token on the shared restService, the same ApiClient from which services was
     * taken. The setting is therefore shared by all request functions rather than held by one
     * instance.
     */
    fun setAuthToken(token: String?) {
        restService.setAuthorization(token)
    }

    /**
     * Writes into the CreatorApplication.cdnSignature static, not into ApiClient. The value is
     * shared by the whole process, any later call replaces it, and null is stored as given.
     */
    fun setCdnSignature(signature: String?) {
        CreatorApplication.cdnSignature = signature
    }

    /**
     * Sets the access token on the shared ApiClient with no automatic clearing. ssoLogIn, by
     * contrast, sets the token and clears it around a single request.
     */
    fun setAccessToken(accessToken: String?) {
        restService.setAccessToken(accessToken)
    }

    /**
     * Only calls clearAuthorization on the shared ApiClient. No other login state is changed here.
     */
    fun notifyLoggedIn() {
        restService.clearAuthorization()
    }

    /**
     * Holds the shared state and every request function. A function takes a host instance only
     * when it needs that instance's context or its private body parsers.
     */
    companion object {
        /**
         * Set by the constructor. Because it is lateinit, reading it before the first
         * getInstance(context) call throws UninitializedPropertyAccessException.
         */
        lateinit var restService: ApiClient

        /**
         * The token manager taken from restService in the constructor. Every companion request
         * function sends its call through this one object.
         */
        private lateinit var services: TokenManager

        /**
         * Lets companion callbacks reach the instance's private getResponseJson through the host
         * they were given.
         */
        private fun parseJsonResponse(host: CloudClient, errorBody: ResponseBody?): JSONObject? {
            return host.getResponseJson(errorBody)
        }

        /**
         * Lets companion callbacks reach the instance's private getMessageFromResponse through the
         * host. It is used when an error body is not a JSON object.
         */
        private fun parseMessageResponse(host: CloudClient, responseBody: ResponseBody?): String? {
            return host.getMessageFromResponse(responseBody)
        }

        /**
         * Gives companion functions the host's stored context. They pass it to
         * ApiClient.getOrCreateInstance for token, header and multipart changes.
         */
        private fun getContextOf(host: CloudClient): Context {
            return host.context
        }

        /**
         * The one stored instance. getInstance() without arguments reads it directly, so calling
         * that before getInstance(context) throws UninitializedPropertyAccessException.
         */
        lateinit var cloudInstance: CloudClient

        /**
         * Creates the instance only when none is stored yet. Later calls return the stored
         * instance and ignore the context they are given.
         */
        @JvmStatic
        fun getInstance(context: Context): CloudClient {
            if (!::cloudInstance.isInitialized) {
                synchronized(CloudClient::class.java) {
                    cloudInstance = CloudClient(context)
                }
            }
            return cloudInstance
        }

        fun getInstance(): CloudClient = cloudInstance

        /**
         * A 2xx reply passes its body, which may be null, to onSuccess. Otherwise the error body
         * is parsed as JSON and, when that works, Gson deserialises it into a LogInResponse that
         * is also sent to onSuccess. A network failure, an error body that is not JSON, or an
         * exception thrown while issuing the call goes to onError instead.
         */
        private fun logIn(
            logInBody: LogInBody?,
            host: CloudClient,
            subscriber: SingleSubscriber<in LogInResponse>
        ) {
            try {
                services.logIn(logInBody, object : retrofit2.Callback<LogInResponse> {
                    override fun onFailure(call: Call<LogInResponse>, t: Throwable) {
                        Timber.e("logInBody API Response Failure ==>> " + t.message)
                        subscriber.onError(t)
                    }

                    override fun onResponse(
                        call: Call<LogInResponse>,
                        response: Response<LogInResponse>
                    ) {

                        // Example: a 400 reply whose body is a JSON object still resolves the
                        // Single with a LogInResponse built from that object. A 502 reply with an
                        // HTML body goes to onError.
                        if (response.isSuccessful) {
                            val logInResponse = response.body()
                            subscriber.onSuccess(logInResponse)
                            // Runs after the subscriber has been notified, and it logs at error
                            // level even for a successful login. logInResponse may be null if the
                            // 2xx reply had no body.
                            Timber.e("login Response  code ${logInResponse?.code}")

                        } else {
                            assert(response.errorBody() != null)

                            val jsonObjectResponse = parseJsonResponse(host, response.errorBody())
                            if (jsonObjectResponse != null) {
                                // The JSONObject is turned back into text for Gson, so the error
                                // body is parsed twice: once to check that it is an object, and
                                // once into the target type. Fields the type lacks are ignored.
                                val logInResponse = Gson().fromJson(
                                    jsonObjectResponse.toString(),
                                    LogInResponse::class.java
                                )
                                subscriber.onSuccess(logInResponse)
                            } else {
                                // Reached when the error body is not a JSON object. The
                                // Throwable's message is whatever parseMessageResponse returns,
                                // and that may be null.
                                subscriber.onError(Throwable(parseMessageResponse(host, response.errorBody())))
                            }
                        }
                    }
                })
            } catch (ex: Exception) {
                // Catches an exception thrown while the call is handed to services and reports it
                // through onError, so it does not escape the subscribe lambda.
                Timber.e(ex)
                subscriber.onError(ex)
            }
        }

        /**
         * A stricter login that succeeds only when the HTTP status is 2xx, the body has non-null
         * data, and its code is 1000 or 1015. Every other outcome, including a 2xx reply with some
         * other code, logs an invalid-key message and errors with the server's first message.
         */
        private fun logInChecked(
            logInBody: LogInBody?,
            host: CloudClient,
            subscriber: SingleSubscriber<in LogInResponse>
        ) {
            try {
                services.logInChecked(logInBody, object : retrofit2.Callback<LogInResponse> {
                    override fun onFailure(call: Call<LogInResponse>, t: Throwable) {
                        Timber.e("logInBody API Response Failure ==>> " + t.message)
                        subscriber.onError(t)
                    }

                    override fun onResponse(
                        call: Call<LogInResponse>,
                        response: Response<LogInResponse>
                    ) {
                        // Example: code 1000 with data reaches onSuccess, and so does code 1015
                        // with data. Code 0, any other code, or null data falls through to the
                        // error path below. The body is dereferenced with !!, so this test expects
                        // a 2xx reply to have a body.
                        if (response.isSuccessful && response.body()!!.data != null && response.body()!!.code != 0) {
                            val logInResponse = response.body()
                            Timber.e("login Response  code ${logInResponse?.code}")
                            if (response.body()!!.code == 1000) {
                                subscriber.onSuccess(logInResponse)
                                return
                            } else if (response.body()!!.code == 1015) {
                                subscriber.onSuccess(logInResponse)
                                return
                            }
                        }
                        // Reached by every reply that did not return early above, whether its HTTP
                        // status was 2xx or not.
                        Log.e("CreatorSDK", "OrganizationKey Or SecretKey  Invalid")
                        // For a 2xx reply the message is the first entry of the body's message
                        // list. For an error reply it comes from the error body's "message" array.
                        // Either can be null, which gives a Throwable with no message.
                        val message = if (response.isSuccessful) response.body()?.message?.firstOrNull() else parseMessageResponse(
                            host,
                            response.errorBody()
                        )
                        Timber.e("Failed to get logInBody ==>> " + message)
                        subscriber.onError(Throwable(message))
                    }
                })
            } catch (ex: Exception) {
                Timber.e(ex.message)
                subscriber.onError(ex)
            }
        }

        /**
         * Translates the logout reply the same way logIn does: a JSON error body becomes a
         * LogoutResponse success. The difference is that failure logging here depends on the debug
         * flag.
         */
        private fun logOut(
            host: CloudClient,
            subscriber: SingleSubscriber<in LogoutResponse>
        ) {
            try {
                services.logOut(object : retrofit2.Callback<LogoutResponse> {
                    override fun onFailure(call: Call<LogoutResponse>, t: Throwable) {
                        // Printed only when SdkUiHelper.debugLogging is on, whereas logIn logs its
                        // failures every time.
                        if (SdkUiHelper.debugLogging) {
                            Timber.e("logInBody API Response Failure ==>> " + t.message)
                        }
                        subscriber.onError(t)
                    }

                    override fun onResponse(
                        call: Call<LogoutResponse>,
                        response: Response<LogoutResponse>
                    ) {
                        if (response.isSuccessful) {
                            val logOutResponse = response.body()
                            subscriber.onSuccess(logOutResponse)


                        } else {

                            assert(response.errorBody() != null)
                            val jsonObjectResponse = parseJsonResponse(host, response.errorBody())
                            if (jsonObjectResponse != null) {
                                val logOutResponse = Gson().fromJson(
                                    jsonObjectResponse.toString(),
                                    LogoutResponse::class.java
                                )
                                subscriber.onSuccess(logOutResponse)
                            } else {
                                subscriber.onError(Throwable(parseMessageResponse(host, response.errorBody())))
                            }
                        }
                    }
                })
            } catch (ex: Exception) {
                Timber.e(ex)
                subscriber.onError(ex)
            }
        }

        /**
         * Puts the SSO access token on the ApiClient before sending and clears it after the reply,
         * successful or not, and after a network failure. The reply itself is translated as in
         * logIn: a 2xx body or a JSON error body goes to onSuccess, anything else to onError.
         */
        private fun ssoLogIn(
            host: CloudClient,
            accessToken: String?,
            logInBody: SSOLoginBody?,
            subscriber: SingleSubscriber<in LogInResponse>
        ) {
            try {
                // The ?. call means a null ApiClient skips setting the token, while the login
                // request is still sent.
                ApiClient.getOrCreateInstance(getContextOf(host))?.setAccessToken(accessToken)
                services.ssoLogIn(logInBody, object : retrofit2.Callback<LogInResponse> {
                    override fun onFailure(call: Call<LogInResponse>, t: Throwable) {
                        if (SdkUiHelper.debugLogging) {
                            Timber.e("SSO logInBody API Response Failure ==>> " + t.message)
                        }
                        // Clears the token before reporting the failure. onResponse uses the
                        // opposite order and notifies the subscriber first.
                        ApiClient.getOrCreateInstance(getContextOf(host))?.clearAccessToken()
                        subscriber.onError(t)
                    }

                    override fun onResponse(
                        call: Call<LogInResponse>,
                        response: Response<LogInResponse>
                    ) {
                        if (response.isSuccessful) {
                            val logInResponse = response.body()
                            subscriber.onSuccess(logInResponse)
                        } else {
                            val jsonObjectResponse = parseJsonResponse(host, response.errorBody())
                            if (jsonObjectResponse != null) {
                                jsonObjectResponse.toString()
                                val logInResponse = Gson().fromJson(
                                    jsonObjectResponse.toString(),
                                    LogInResponse::class.java
                                )
                                subscriber.onSuccess(logInResponse)
                            } else {
                                subscriber.onError(Throwable(parseMessageResponse(host, response.errorBody())))
                            }
                        }
                        // Runs after the subscriber has been notified on both the success path and
                        // the error-body path. Code that runs synchronously inside onSuccess or
                        // onError can therefore still see the token set.
                        ApiClient.getOrCreateInstance(getContextOf(host))?.clearAccessToken()
                    }
                })
            } catch (ex: Exception) {
                Timber.e(ex)
                subscriber.onError(ex)
            }
        }

        /**
         * A 2xx reply or a JSON error body reaches onSuccess as a CDNSignatureResponse. The
         * signature is not stored here; setCdnSignature does that when a caller passes it on.
         */
        private fun getCdnSignature(
            organizationId: String?,
            host: CloudClient,
            subscriber: SingleSubscriber<in CDNSignatureResponse>
        ) {
            try {
                services.getCdnSignature(organizationId, object : retrofit2.Callback<CDNSignatureResponse> {
                    override fun onFailure(call: Call<CDNSignatureResponse>, t: Throwable) {
                        Timber.e("cdnSignatureResponse API Response Failure ==>> " + t.message)
                        subscriber.onError(t)
                    }

                    override fun onResponse(
                        call: Call<CDNSignatureResponse>,
                        response: Response<CDNSignatureResponse>
                    ) {
                        if (response.isSuccessful) {

                            val cdnSignatureResponse = response.body()
                            subscriber.onSuccess(cdnSignatureResponse)

                        } else {

                            assert(response.errorBody() != null)
                            val jsonObjectResponse =
                                parseJsonResponse(host, response.errorBody())
                            if (jsonObjectResponse != null) {
                                val cdnSignatureResponse = Gson().fromJson(
                                    jsonObjectResponse.toString(),
                                    CDNSignatureResponse::class.java
                                )
                                subscriber.onSuccess(cdnSignatureResponse)
                            } else {
                                subscriber.onError(Throwable(parseMessageResponse(host, response.errorBody())))
                            }
                        }
                    }
                })
            } catch (ex: Exception) {
                Timber.e(ex)
                subscriber.onError(ex)
            }
        }

        /**
         * Same translation as logIn, applied to ForgotPasswordResponse. This function always logs
         * failures, without checking the debug flag.
         */
        private fun forgotPassword(
            email: String?,
            host: CloudClient,
            subscriber: SingleSubscriber<in ForgotPasswordResponse>
        ) {
            try {
                services.forgotPassword(email, object : retrofit2.Callback<ForgotPasswordResponse> {
                    override fun onFailure(call: Call<ForgotPasswordResponse>, t: Throwable) {
                        Timber.e("forgotPassword API Response Failure ==>> " + t.message)
                        subscriber.onError(t)
                    }

                    override fun onResponse(
                        call: Call<ForgotPasswordResponse>,
                        response: Response<ForgotPasswordResponse>
                    ) {
                        if (response.isSuccessful) {
                            val forgotPasswordResponse = response.body()
                            subscriber.onSuccess(forgotPasswordResponse)
                        } else {
                            assert(response.errorBody() != null)
                            val jsonObjectResponse =
                                parseJsonResponse(host, response.errorBody())
                            if (jsonObjectResponse != null) {
                                val forgotPasswordResponse = Gson().fromJson(
                                    jsonObjectResponse.toString(),
                                    ForgotPasswordResponse::class.java
                                )
                                subscriber.onSuccess(forgotPasswordResponse)
                            } else {
                                subscriber.onError(Throwable(parseMessageResponse(host, response.errorBody())))
                            }
                        }
                    }
                })
            } catch (ex: Exception) {
                Timber.e(ex)
                subscriber.onError(ex)
            }
        }

        /**
         * Verifies an OTP and reports the outcome as a LogInResponse. JSON error bodies are
         * deserialised into that type rather than turned into a Throwable.
         */
        private fun verifyOtp(
            logInBody: LogInOtpVerifyBody?,
            host: CloudClient,
            subscriber: SingleSubscriber<in LogInResponse>
        ) {
            try {
                services.verifyOtp(logInBody, object : retrofit2.Callback<LogInResponse> {
                    override fun onFailure(call: Call<LogInResponse>, t: Throwable) {
                        Timber.e("Verify Otp API Response Failure ==>> " + t.message)
                        subscriber.onError(t)
                    }

                    override fun onResponse(
                        call: Call<LogInResponse>,
                        response: Response<LogInResponse>
                    ) {
                        if (response.isSuccessful) {
                            val logInResponse = response.body()
                            subscriber.onSuccess(logInResponse)
                        } else {
                            assert(response.errorBody() != null)
                            val jsonObjectResponse =
                                parseJsonResponse(host, response.errorBody())
                            if (jsonObjectResponse != null) {
                                val logInResponse = Gson().fromJson(
                                    jsonObjectResponse.toString(),
                                    LogInResponse::class.java
                                )
                                subscriber.onSuccess(logInResponse)
                            } else {
                                subscriber.onError(Throwable(parseMessageResponse(host, response.errorBody())))
                            }
                        }
                    }
                })
            } catch (ex: Exception) {
                Timber.e(ex)
                subscriber.onError(ex)
            }
        }

        /**
         * Identical in flow to verifyOtp. It differs only in the service call and the request body
         * it forwards.
         */
        private fun resendVerifyOtp(
            logInBody: LogInResendOtpVerifyBody?,
            host: CloudClient,
            subscriber: SingleSubscriber<in LogInResponse>
        ) {
            try {
                services.resendVerifyOtp(logInBody, object : retrofit2.Callback<LogInResponse> {
                    override fun onFailure(call: Call<LogInResponse>, t: Throwable) {
                        Timber.e("Resend Verify Otp API Response Failure ==>> " + t.message)
                        subscriber.onError(t)
                    }

                    override fun onResponse(
                        call: Call<LogInResponse>,
                        response: Response<LogInResponse>
                    ) {
                        if (response.isSuccessful) {
                            val logInResponse = response.body()
                            subscriber.onSuccess(logInResponse)
                        } else {
                            assert(response.errorBody() != null)
                            val jsonObjectResponse =
                                parseJsonResponse(host, response.errorBody())
                            if (jsonObjectResponse != null) {
                                val logInResponse = Gson().fromJson(
                                    jsonObjectResponse.toString(),
                                    LogInResponse::class.java
                                )
                                subscriber.onSuccess(logInResponse)
                            } else {
                                subscriber.onError(Throwable(parseMessageResponse(host, response.errorBody())))
                            }
                        }
                    }
                })
            } catch (ex: Exception) {
                Timber.e(ex)
                subscriber.onError(ex)
            }
        }

        /**
         * Spreads the request into seven positional arguments: applicationId, parentId, isPublish,
         * limit, offset, type and language. Reordering them changes which parameter each value
         * fills. Unlike the login functions, this one has no try block around the call.
         */
        private fun getCategories(
            categoryRequestData: CategoryRequestData?,
            host: CloudClient,
            subscriber: SingleSubscriber<in CategoryListApiResponse>
        ) {
            services.getCategories(
                categoryRequestData!!.applicationId,
                categoryRequestData.parentId,
                categoryRequestData.isPublish,
                categoryRequestData.limit,
                categoryRequestData.offset,
                categoryRequestData.type,
                categoryRequestData.language,
                object : retrofit2.Callback<CategoryListApiResponse> {
                    override fun onFailure(call: Call<CategoryListApiResponse>, t: Throwable) {
                        subscriber.onError(t)
                    }

                    override fun onResponse(
                        call: Call<CategoryListApiResponse>,
                        response: Response<CategoryListApiResponse>
                    ) {
                        if (response.isSuccessful) {
                            val categoryListApiResponse = response.body()
                            subscriber.onSuccess(categoryListApiResponse)
                        } else {
                            assert(response.errorBody() != null)
                            val jsonObjectResponse =
                                parseJsonResponse(host, response.errorBody())
                            if (jsonObjectResponse != null) {
                                val categoryListApiResponse = Gson().fromJson(
                                    jsonObjectResponse.toString(),
                                    CategoryListApiResponse::class.java
                                )
                                subscriber.onSuccess(categoryListApiResponse)
                            } else {
                                subscriber.onError(Throwable(parseMessageResponse(host, response.errorBody())))
                            }
                        }
                    }
                })
        }

        /**
         * Passes limit, offset, organization_id, type and mobile_app_id positionally to the
         * service. A reply that is not 2xx is handled like the other JSON-backed calls.
         */
        private fun getApplications(
            applicationRequestData: ApplicationRequestData?,
            host: CloudClient,
            subscriber: SingleSubscriber<in AllApplicationApiResponse>
        ) {
            services.getApplications(
                applicationRequestData!!.limit,
                applicationRequestData.offset,
                applicationRequestData.organization_id,
                applicationRequestData.type,
                applicationRequestData.mobile_app_id,

                object : retrofit2.Callback<AllApplicationApiResponse> {
                    override fun onFailure(call: Call<AllApplicationApiResponse>, t: Throwable) {
                        subscriber.onError(t)
                    }

                    override fun onResponse(
                        call: Call<AllApplicationApiResponse>,
                        response: Response<AllApplicationApiResponse>
                    ) {
                        if (response.isSuccessful) {
                            val applicationListApiResponse = response.body()
                            subscriber.onSuccess(applicationListApiResponse)
                        } else {
                            assert(response.errorBody() != null)
                            val jsonObjectResponse =
                                parseJsonResponse(host, response.errorBody())
                            if (jsonObjectResponse != null) {
                                val applicationListApiResponse = Gson().fromJson(
                                    jsonObjectResponse.toString(),
                                    AllApplicationApiResponse::class.java
                                )
                                subscriber.onSuccess(applicationListApiResponse)
                            } else {
                                subscriber.onError(Throwable(parseMessageResponse(host, response.errorBody())))
                            }
                        }
                    }
                })
        }

        /**
         * The callback lists onResponse before onFailure. The logic matches the others: a 2xx body
         * or a JSON error body goes to onSuccess, and other failures go to onError.
         */
        private fun getApplication(
            applicationId: String,
            host: CloudClient,
            subscriber: SingleSubscriber<in ApplicationResponse>
        ) {
            services.getApplication(applicationId, object : Callback<ApplicationResponse> {
                override fun onResponse(
                    call: Call<ApplicationResponse>,
                    response: Response<ApplicationResponse>
                ) {
                    if (response.isSuccessful) {
                        val applicationApiResponse = response.body()
                        subscriber.onSuccess(applicationApiResponse)
                    } else {
                        val jsonObjectResponse = parseJsonResponse(host, response.errorBody())
                        if (jsonObjectResponse != null) {
                            val applicationApiResponse = Gson().fromJson(
                                jsonObjectResponse.toString(),
                                ApplicationResponse::class.java
                            )
                            subscriber.onSuccess(applicationApiResponse)
                        } else {
                            subscriber.onError(Throwable(parseMessageResponse(host, response.errorBody())))
                        }
                    }
                }

                override fun onFailure(call: Call<ApplicationResponse>, t: Throwable) {
                    subscriber.onError(t)
                }

            })

        }

        /**
         * Forwards the whole GuideRequestData object. A JSON error body is deserialised into a
         * TourListApiObject and passed to onSuccess.
         */
        private fun getTourList(
            tourRequestData: GuideRequestData?,
            host: CloudClient,
            subscriber: SingleSubscriber<in TourListApiObject>
        ) {
            services.getTourList(tourRequestData, object : Callback<TourListApiObject> {
                override fun onResponse(
                    call: Call<TourListApiObject>,
                    response: Response<TourListApiObject>
                ) {
                    if (response.isSuccessful) {
                        val tourListApiResponse = response.body()
                        subscriber.onSuccess(tourListApiResponse)
                    } else {
                        assert(response.errorBody() != null)
                        val jsonObjectResponse = parseJsonResponse(host, response.errorBody())
                        if (jsonObjectResponse != null) {
                            val tourListApiResponse = Gson().fromJson(
                                jsonObjectResponse.toString(),
                                TourListApiObject::class.java
                            )
                            subscriber.onSuccess(tourListApiResponse)
                        } else {
                            subscriber.onError(Throwable(parseMessageResponse(host, response.errorBody())))
                        }
                    }
                }

                override fun onFailure(call: Call<TourListApiObject>, t: Throwable) {
                    subscriber.onError(t)
                }
            })
        }

        /**
         * Mirrors getTourList but calls getTourListForGuide. Both return the same
         * TourListApiObject type.
         */
        private fun getTourListForGuide(
            tourRequestData: GuideRequestData?,
            host: CloudClient,
            subscriber: SingleSubscriber<in TourListApiObject>
        ) {
            services.getTourListForGuide(tourRequestData, object : Callback<TourListApiObject> {
                override fun onResponse(
                    call: Call<TourListApiObject>,
                    response: Response<TourListApiObject>
                ) {
                    if (response.isSuccessful) {
                        val tourListApiResponse = response.body()
                        subscriber.onSuccess(tourListApiResponse)
                    } else {
                        assert(response.errorBody() != null)
                        val jsonObjectResponse = parseJsonResponse(host, response.errorBody())
                        if (jsonObjectResponse != null) {
                            val tourListApiResponse = Gson().fromJson(
                                jsonObjectResponse.toString(),
                                TourListApiObject::class.java
                            )
                            subscriber.onSuccess(tourListApiResponse)
                        } else {
                            subscriber.onError(Throwable(parseMessageResponse(host, response.errorBody())))
                        }
                    }
                }

                override fun onFailure(call: Call<TourListApiObject>, t: Throwable) {
                    subscriber.onError(t)
                }
            })
        }

        /**
         * Takes no host, so it cannot parse error bodies. A non-2xx reply only logs its HTTP
         * status under the "error" tag and signals onError.
         */
        private fun getTourListPaged(
            limit: Int,
            offset: Int,
            organizationId: String?,
            publishedGuides: String?,
            search: String?,
            subscriber: SingleSubscriber<in TourListApiObject>
        ) {
            services.getTourListPaged(limit, offset, organizationId, publishedGuides, search, object : Callback<TourListApiObject> {
                override fun onResponse(
                    call: Call<TourListApiObject>,
                    response: Response<TourListApiObject>
                ) {
                    if (response.isSuccessful) {
                        val tourListApiResponse = response.body()
                        subscriber.onSuccess(tourListApiResponse)
                    } else {
                        Log.e("error", "Failed to getTourList Error code" + response.code())
                        subscriber.onError(null)
                    }
                }

                override fun onFailure(call: Call<TourListApiObject>, t: Throwable) {
                    subscriber.onError(t)
                }
            })
        }

        /**
         * get tour details for tour id
         *
         * @param tourId     ID of tour
         * @param subscriber subscriber which will receive tour details
         */
        private fun getTour(
            tourId: String?,
            host: CloudClient,
            subscriber: SingleSubscriber<in TourApiResponse>
        ) {
            try {
                // Fetches one tour. A JSON error body is converted to a TourApiResponse and
                // delivered as a success, so callers inspect its fields.
                services.getTour(tourId, object : Callback<TourApiResponse> {
                    override fun onResponse(
                        call: Call<TourApiResponse>,
                        response: Response<TourApiResponse>
                    ) {
                        if (response.isSuccessful) {
                            val tourApiResponse = response.body()
                            subscriber.onSuccess(tourApiResponse)
                        } else {
                            assert(response.errorBody() != null)
                            val jsonObjectResponse = parseJsonResponse(host, response.errorBody())
                            if (jsonObjectResponse != null) {
                                val tourApiResponse = Gson().fromJson(
                                    jsonObjectResponse.toString(),
                                    TourApiResponse::class.java
                                )
                                subscriber.onSuccess(tourApiResponse)
                            } else {
                                subscriber.onError(Throwable(parseMessageResponse(host, response.errorBody())))
                            }
                        }
                    }

                    override fun onFailure(call: Call<TourApiResponse>, t: Throwable) {
                        subscriber.onError(t)
                    }
                })
            } catch (ex: Exception) {

            }
        }

        /**
         * get tour details for tour id in a language
         *
         * @param tourId     ID of tour
         * @param language   language of the tour's texts
         * @param subscriber subscriber which will receive tour details
         */
        private fun getTourByKey(tourId: String?, language: String?,
            host: CloudClient,
            subscriber: SingleSubscriber<in TourApiResponse>
        ) {
            try {
                // Same as getTour, with the language passed as an extra argument to getTourByKey.
                services.getTourByKey(tourId, language, object : Callback<TourApiResponse> {
                    override fun onResponse(
                        call: Call<TourApiResponse>,
                        response: Response<TourApiResponse>
                    ) {
                        if (response.isSuccessful) {
                            val tourApiResponse = response.body()
                            subscriber.onSuccess(tourApiResponse)
                        } else {
                            assert(response.errorBody() != null)
                            val jsonObjectResponse = parseJsonResponse(host, response.errorBody())
                            if (jsonObjectResponse != null) {
                                val tourApiResponse = Gson().fromJson(
                                    jsonObjectResponse.toString(),
                                    TourApiResponse::class.java
                                )
                                subscriber.onSuccess(tourApiResponse)
                            } else {
                                subscriber.onError(Throwable(parseMessageResponse(host, response.errorBody())))
                            }
                        }
                    }

                    override fun onFailure(call: Call<TourApiResponse>, t: Throwable) {
                        subscriber.onError(t)
                    }
                })
            } catch (ex: Exception) {

            }
        }

        private fun deleteCategory(
            deleteCategoryBody: DeleteCategoryBody?,
            host: CloudClient,
            subscriber: SingleSubscriber<in DeleteCategoryApiResponse>
        ) {
            try {
                // A JSON error body is delivered as a DeleteCategoryApiResponse success value. An
                // error body that is not JSON gives a Throwable carrying the server's message.
                services.deleteCategory(
                    deleteCategoryBody,
                    object : Callback<DeleteCategoryApiResponse> {
                        override fun onResponse(
                            call: Call<DeleteCategoryApiResponse>,
                            response: Response<DeleteCategoryApiResponse>
                        ) {
                            if (response.isSuccessful) {
                                val deleteCategoryApiResponse = response.body()
                                subscriber.onSuccess(deleteCategoryApiResponse)
                            } else {
                                assert(response.errorBody() != null)
                                val jsonObjectResponse =
                                    parseJsonResponse(host, response.errorBody())
                                if (jsonObjectResponse != null) {
                                    val deleteCategoryApiResponse = Gson().fromJson(
                                        jsonObjectResponse.toString(),
                                        DeleteCategoryApiResponse::class.java
                                    )
                                    subscriber.onSuccess(deleteCategoryApiResponse)
                                } else {
                                    subscriber.onError(Throwable(parseMessageResponse(host, response.errorBody())))
                                }
                            }
                        }

                        override fun onFailure(call: Call<DeleteCategoryApiResponse>, t: Throwable) {
                            subscriber.onError(t)
                        }
                    })
            } catch (ex: Exception) {

            }
        }

        private fun publishCategory(
            categoryBody: PublishCategoryBody?,
            host: CloudClient,
            subscriber: SingleSubscriber<in PublishCategoryApiResponse>
        ) {
            try {
                // A JSON error body is delivered as a PublishCategoryApiResponse. The translation
                // is otherwise the same as deleteCategory.
                services.publishCategory(categoryBody, object : Callback<PublishCategoryApiResponse> {
                    override fun onResponse(
                        call: Call<PublishCategoryApiResponse>,
                        response: Response<PublishCategoryApiResponse>
                    ) {
                        if (response.isSuccessful) {
                            val publishCategoryApiResponse = response.body()
                            subscriber.onSuccess(publishCategoryApiResponse)
                        } else {
                            assert(response.errorBody() != null)
                            val jsonObjectResponse =
                                parseJsonResponse(host, response.errorBody())
                            if (jsonObjectResponse != null) {
                                val publishCategoryApiResponse = Gson().fromJson(
                                    jsonObjectResponse.toString(),
                                    PublishCategoryApiResponse::class.java
                                )
                                subscriber.onSuccess(publishCategoryApiResponse)
                            } else {
                                subscriber.onError(Throwable(parseMessageResponse(host, response.errorBody())))
                            }
                        }
                    }

                    override fun onFailure(call: Call<PublishCategoryApiResponse>, t: Throwable) {
                        subscriber.onError(t)
                    }
                })
            } catch (ex: Exception) {

            }
        }

        private fun unlockTour(
            tourUnlockBody: TourUnlockBody?,
            host: CloudClient,
            subscriber: SingleSubscriber<in TourUnlockApiResponse>
        ) {
            try {
                // The unlock result, taken from a success or a JSON error body, is delivered as a
                // TourUnlockApiResponse.
                services.unlockTour(tourUnlockBody, object : Callback<TourUnlockApiResponse> {
                    override fun onResponse(
                        call: Call<TourUnlockApiResponse>,
                        response: Response<TourUnlockApiResponse>
                    ) {
                        if (response.isSuccessful) {
                            val tourUnlockApiResponse = response.body()
                            subscriber.onSuccess(tourUnlockApiResponse)
                        } else {
                            assert(response.errorBody() != null)
                            val jsonObjectResponse = parseJsonResponse(host, response.errorBody())
                            if (jsonObjectResponse != null) {
                                val tourUnlockApiResponse = Gson().fromJson(
                                    jsonObjectResponse.toString(),
                                    TourUnlockApiResponse::class.java
                                )
                                subscriber.onSuccess(tourUnlockApiResponse)
                            } else {
                                subscriber.onError(Throwable(parseMessageResponse(host, response.errorBody())))
                            }
                        }
                    }

                    override fun onFailure(call: Call<TourUnlockApiResponse>, t: Throwable) {
                        subscriber.onError(t)
                    }
                })
            } catch (ex: Exception) {

            }
        }

        private fun deleteTour(
            deleteTourBody: TourDeleteBody?,
            host: CloudClient,
            subscriber: SingleSubscriber<in TourDeleteApiResponse>
        ) {
            try {
                // Delete replies, including JSON error bodies, are delivered as
                // TourDeleteApiResponse.
                services.deleteTour(deleteTourBody, object : Callback<TourDeleteApiResponse> {
                    override fun onResponse(
                        call: Call<TourDeleteApiResponse>,
                        response: Response<TourDeleteApiResponse>
                    ) {
                        if (response.isSuccessful) {
                            val tourDeleteApiResponse = response.body()
                            subscriber.onSuccess(tourDeleteApiResponse)
                        } else {
                            assert(response.errorBody() != null)
                            val jsonObjectResponse = parseJsonResponse(host, response.errorBody())
                            if (jsonObjectResponse != null) {
                                val tourDeleteApiResponse = Gson().fromJson(
                                    jsonObjectResponse.toString(),
                                    TourDeleteApiResponse::class.java
                                )
                                subscriber.onSuccess(tourDeleteApiResponse)
                            } else {
                                subscriber.onError(Throwable(parseMessageResponse(host, response.errorBody())))
                            }
                        }
                    }

                    override fun onFailure(call: Call<TourDeleteApiResponse>, t: Throwable) {
                        subscriber.onError(t)
                    }
                })
            } catch (ex: Exception) {

            }
        }

        private fun publishTour(
            tourPublishBody: TourPublishBody?,
            host: CloudClient,
            subscriber: SingleSubscriber<in TourPublishApiResponse>
        ) {
            try {
                // Publish replies, including JSON error bodies, are delivered as
                // TourPublishApiResponse.
                services.publishTour(tourPublishBody, object : Callback<TourPublishApiResponse> {
                    override fun onResponse(
                        call: Call<TourPublishApiResponse>,
                        response: Response<TourPublishApiResponse>
                    ) {
                        if (response.isSuccessful) {
                            val tourPublishApiResponse = response.body()
                            subscriber.onSuccess(tourPublishApiResponse)
                        } else {
                            assert(response.errorBody() != null)
                            val jsonObjectResponse = parseJsonResponse(host, response.errorBody())
                            if (jsonObjectResponse != null) {
                                val tourPublishApiResponse = Gson().fromJson(
                                    jsonObjectResponse.toString(),
                                    TourPublishApiResponse::class.java
                                )
                                subscriber.onSuccess(tourPublishApiResponse)
                            } else {
                                subscriber.onError(Throwable(parseMessageResponse(host, response.errorBody())))
                            }
                        }
                    }

                    override fun onFailure(call: Call<TourPublishApiResponse>, t: Throwable) {
                        subscriber.onError(t)
                    }
                })
            } catch (ex: Exception) {

            }
        }

        private fun editTour(
            editTourBody: TourEditBody?,
            host: CloudClient,
            subscriber: SingleSubscriber<in TourPostApiResponse>
        ) {
            try {
                // Edit replies are deserialised into TourPostApiResponse, the same type createTour
                // uses.
                services.editTour(editTourBody, object : Callback<TourPostApiResponse> {
                    override fun onResponse(
                        call: Call<TourPostApiResponse>,
                        response: Response<TourPostApiResponse>
                    ) {
                        if (response.isSuccessful) {
                            val updateTourApiResponse = response.body()
                            subscriber.onSuccess(updateTourApiResponse)
                        } else {
                            assert(response.errorBody() != null)
                            val jsonObjectResponse = parseJsonResponse(host, response.errorBody())
                            if (jsonObjectResponse != null) {
                                val updateTourApiResponse = Gson().fromJson(
                                    jsonObjectResponse.toString(),
                                    TourPostApiResponse::class.java
                                )
                                subscriber.onSuccess(updateTourApiResponse)
                            } else {
                                subscriber.onError(Throwable(parseMessageResponse(host, response.errorBody())))
                            }
                        }
                    }

                    override fun onFailure(call: Call<TourPostApiResponse>, t: Throwable) {
                        subscriber.onError(t)
                    }
                })
            } catch (ex: Exception) {

            }
        }

        private fun editCategory(
            editCategoryBody: EditCategoryBody?,
            host: CloudClient,
            subscriber: SingleSubscriber<in CategoryPostApiResponse>
        ) {
            try {
                // Edit replies are deserialised into CategoryPostApiResponse, the same type
                // createCategory uses.
                services.editCategory(editCategoryBody, object : Callback<CategoryPostApiResponse> {
                    override fun onResponse(
                        call: Call<CategoryPostApiResponse>,
                        response: Response<CategoryPostApiResponse>
                    ) {
                        if (response.isSuccessful) {
                            val updateCategoryApiResponse = response.body()
                            subscriber.onSuccess(updateCategoryApiResponse)
                        } else {
                            assert(response.errorBody() != null)
                            val jsonObjectResponse = parseJsonResponse(host, response.errorBody())
                            if (jsonObjectResponse != null) {
                                val updateCategoryApiResponse = Gson().fromJson(
                                    jsonObjectResponse.toString(),
                                    CategoryPostApiResponse::class.java
                                )
                                subscriber.onSuccess(updateCategoryApiResponse)
                            } else {
                                subscriber.onError(Throwable(parseMessageResponse(host, response.errorBody())))
                            }
                        }
                    }

                    override fun onFailure(call: Call<CategoryPostApiResponse>, t: Throwable) {
                        subscriber.onError(t)
                    }
                })
            } catch (ex: Exception) {

            }
        }

        private fun updateStep(
            postStepBody: StepPostBody?,
            host: CloudClient,
            subscriber: SingleSubscriber<in StepPostApiResponse>
        ) {
            try {
                // Sends the updated step. Both a 2xx body and a JSON error body arrive as a
                // StepPostApiResponse.
                services.updateStep(postStepBody, object : Callback<StepPostApiResponse> {
                    override fun onResponse(
                        call: Call<StepPostApiResponse>,
                        response: Response<StepPostApiResponse>
                    ) {
                        if (response.isSuccessful) {
                            val postStepApiResponse = response.body()
                            subscriber.onSuccess(postStepApiResponse)
                        } else {
                            assert(response.errorBody() != null)
                            val jsonObjectResponse = parseJsonResponse(host, response.errorBody())
                            if (jsonObjectResponse != null) {
                                val postCategoryApiResponse = Gson().fromJson(
                                    jsonObjectResponse.toString(),
                                    StepPostApiResponse::class.java
                                )
                                subscriber.onSuccess(postCategoryApiResponse)
                            } else {
                                subscriber.onError(Throwable(parseMessageResponse(host, response.errorBody())))
                            }
                        }
                    }

                    override fun onFailure(call: Call<StepPostApiResponse>, t: Throwable) {
                        subscriber.onError(t)
                    }
                })
            } catch (ex: Exception) {

            }
        }

        private fun postSteps(
            postStepBody: StepPostBody?,
            host: CloudClient,
            subscriber: SingleSubscriber<in StepPostApiResponse>
        ) {
            try {
                // Creates steps with the same body and result types as updateStep. Here the error
                // body is checked for null before parsing.
                services.postSteps(postStepBody, object : Callback<StepPostApiResponse> {
                    override fun onResponse(
                        call: Call<StepPostApiResponse>,
                        response: Response<StepPostApiResponse>
                    ) {
                        if (response.isSuccessful) {
                            val postStepApiResponse = response.body()
                            subscriber.onSuccess(postStepApiResponse)
                        } else {
                            if (response.errorBody() != null) {
                                val jsonObjectResponse =
                                    parseJsonResponse(host, response.errorBody())
                                if (jsonObjectResponse != null) {
                                    val postCategoryApiResponse = Gson().fromJson(
                                        jsonObjectResponse.toString(),
                                        StepPostApiResponse::class.java
                                    )
                                    subscriber.onSuccess(postCategoryApiResponse)
                                } else {
                                    subscriber.onError(Throwable(parseMessageResponse(host, response.errorBody())))
                                }
                            }
                        }
                    }

                    override fun onFailure(call: Call<StepPostApiResponse>, t: Throwable) {
                        subscriber.onError(t)
                        // Logged after the subscriber has been notified, and only when debug
                        // logging is on.
                        if (SdkUiHelper.debugLogging)
                            Timber.e("Error in uploading steps %s", t.message)
                    }
                })
            } catch (ex: Exception) {

            }
        }

        private fun createTour(
            postTourBody: TourPostBody?,
            host: CloudClient,
            subscriber: SingleSubscriber<in TourPostApiResponse>
        ) {
            // Creates a tour, with no try block around the call. A JSON error body becomes a
            // TourPostApiResponse success.
            services.createTour(postTourBody, object : Callback<TourPostApiResponse> {
                override fun onResponse(
                    call: Call<TourPostApiResponse>,
                    response: Response<TourPostApiResponse>
                ) {
                    if (response.isSuccessful) {
                        val postTourApiResponse = response.body()
                        subscriber.onSuccess(postTourApiResponse)
                    } else {
                        assert(response.errorBody() != null)
                        val jsonObjectResponse = parseJsonResponse(host, response.errorBody())
                        if (jsonObjectResponse != null) {
                            val postCategoryApiResponse = Gson().fromJson(
                                jsonObjectResponse.toString(),
                                TourPostApiResponse::class.java
                            )
                            subscriber.onSuccess(postCategoryApiResponse)
                        } else {
                            subscriber.onError(Throwable(parseMessageResponse(host, response.errorBody())))
                        }
                    }
                }

                override fun onFailure(call: Call<TourPostApiResponse>, t: Throwable) {
                    subscriber.onError(t)
                }
            })
        }

        private fun createCategory(
            postCategoryBody: CategoryPostBody?,
            host: CloudClient,
            subscriber: SingleSubscriber<in CategoryPostApiResponse>
        ) {
            // Creates a category. A JSON error body becomes a CategoryPostApiResponse success.
            services.createCategory(postCategoryBody, object : Callback<CategoryPostApiResponse> {
                override fun onResponse(
                    call: Call<CategoryPostApiResponse>,
                    response: Response<CategoryPostApiResponse>
                ) {
                    if (response.isSuccessful) {
                        val postCategoryApiResponse = response.body()
                        subscriber.onSuccess(postCategoryApiResponse)
                    } else {
                        assert(response.errorBody() != null)
                        val jsonObjectResponse = parseJsonResponse(host, response.errorBody())
                        if (jsonObjectResponse != null) {
                            val postCategoryApiResponse = Gson().fromJson(
                                jsonObjectResponse.toString(),
                                CategoryPostApiResponse::class.java
                            )
                            subscriber.onSuccess(postCategoryApiResponse)
                        } else {
                            subscriber.onError(Throwable(parseMessageResponse(host, response.errorBody())))
                        }
                    }
                }

                override fun onFailure(call: Call<CategoryPostApiResponse>, t: Throwable) {
                    subscriber.onError(t)
                }
            })
        }

        private fun deleteStep(
            deleteStepBody: StepDeleteBody?,
            host: CloudClient,
            subscriber: SingleSubscriber<in StepDeleteApiResponse>
        ) {
            // Deletes a step. A JSON error body becomes a StepDeleteApiResponse success.
            services.deleteStep(deleteStepBody, object : Callback<StepDeleteApiResponse> {
                override fun onResponse(
                    call: Call<StepDeleteApiResponse>,
                    response: Response<StepDeleteApiResponse>
                ) {
                    if (response.isSuccessful) {
                        val stepDeleteApiResponse = response.body()
                        subscriber.onSuccess(stepDeleteApiResponse)
                    } else {
                        assert(response.errorBody() != null)
                        val jsonObjectResponse = parseJsonResponse(host, response.errorBody())
                        if (jsonObjectResponse != null) {
                            val stepDeleteApiResponse = Gson().fromJson(
                                jsonObjectResponse.toString(),
                                StepDeleteApiResponse::class.java
                            )
                            subscriber.onSuccess(stepDeleteApiResponse)
                        } else {
                            subscriber.onError(Throwable(parseMessageResponse(host, response.errorBody())))
                        }
                    }
                }

                override fun onFailure(call: Call<StepDeleteApiResponse>, t: Throwable) {
                    subscriber.onError(t)
                }
            })
        }
        private fun updateStepOrder(
            updateStepBody: StepUpdateOrderBody?,
            host: CloudClient,
            subscriber: SingleSubscriber<in StepUpdateOrderApiResponse>
        ) {
            // Reorders steps. A JSON error body becomes a StepUpdateOrderApiResponse success.
            services.updateStepOrder(updateStepBody, object : Callback<StepUpdateOrderApiResponse> {
                override fun onResponse(
                    call: Call<StepUpdateOrderApiResponse>,
                    response: Response<StepUpdateOrderApiResponse>
                ) {
                    if (response.isSuccessful) {
                        val stepDeleteApiResponse = response.body()
                        subscriber.onSuccess(stepDeleteApiResponse)
                    } else {
                        assert(response.errorBody() != null)
                        val jsonObjectResponse = parseJsonResponse(host, response.errorBody())
                        if (jsonObjectResponse != null) {
                            val stepDeleteApiResponse = Gson().fromJson(
                                jsonObjectResponse.toString(),
                                StepUpdateOrderApiResponse::class.java
                            )
                            subscriber.onSuccess(stepDeleteApiResponse)
                        } else {
                            subscriber.onError(Throwable(parseMessageResponse(host, response.errorBody())))
                        }
                    }
                }

                override fun onFailure(call: Call<StepUpdateOrderApiResponse>, t: Throwable) {
                    subscriber.onError(t)
                }
            })
        }

        private fun getAudioFile(
            audioText: String?, language: String?,
            host: CloudClient,
            subscriber: SingleSubscriber<in AudioFileApiResponse>
        ) {
            // Requests audio for the text and language. A JSON error body is delivered as an
            // AudioFileApiResponse.
            services.getAudioFile(audioText, language, object : Callback<AudioFileApiResponse> {
                override fun onResponse(
                    call: Call<AudioFileApiResponse>,
                    response: Response<AudioFileApiResponse>
                ) {
                    if (response.isSuccessful) {
                        val tourAudionFileResponse = response.body()
                        subscriber.onSuccess(tourAudionFileResponse)
                    } else {
                        assert(response.errorBody() != null)
                        val jsonObjectResponse = parseJsonResponse(host, response.errorBody())
                        if (jsonObjectResponse != null) {
                            val audioFileApiResponse = Gson().fromJson(
                                jsonObjectResponse.toString(),
                                AudioFileApiResponse::class.java
                            )
                            subscriber.onSuccess(audioFileApiResponse)
                        } else {
                            subscriber.onError(Throwable(parseMessageResponse(host, response.errorBody())))
                        }
                    }
                }

                override fun onFailure(call: Call<AudioFileApiResponse>, t: Throwable) {
                    subscriber.onError(t)
                }
            })
        }

        /**
         * upload image
         *
         * @param body           image file request
         * @param organizationId organization the image belongs to
         * @param subscriber     subscriber which will receive the response
         */
        private fun uploadImage(
            body: RequestBody?,
            organizationId: String?,
            host: CloudClient,
            subscriber: SingleSubscriber<in ImageResponseData>
        ) {
            // An exception thrown while issuing the upload is logged and sent to onError. Replies
            // are translated like the other JSON-backed calls, into ImageResponseData.
            try {
                services.uploadImage(body, organizationId, object : Callback<ImageResponseData> {
                    override fun onResponse(
                        call: Call<ImageResponseData>,
                        response: Response<ImageResponseData>
                    ) {
                        if (response.isSuccessful) {
                            val imageResponse = response.body()
                            subscriber.onSuccess(imageResponse)
                        } else {
                            assert(response.errorBody() != null)
                            val jsonObjectResponse = parseJsonResponse(host, response.errorBody())
                            if (jsonObjectResponse != null) {
                                val imageResponse = Gson().fromJson(
                                    jsonObjectResponse.toString(),
                                    ImageResponseData::class.java
                                )
                                subscriber.onSuccess(imageResponse)
                            } else {
                                subscriber.onError(Throwable(parseMessageResponse(host, response.errorBody())))
                            }
                        }
                    }

                    override fun onFailure(call: Call<ImageResponseData>, t: Throwable) {
                        subscriber.onError(t)
                    }
                })
            } catch (ex: Exception) {
                Timber.e(ex.message)
                subscriber.onError(ex)
            }
        }

        private fun uploadBase64Image(
            base64ImageRequest: Base64ImageRequest?,
            host: CloudClient,
            subscriber: SingleSubscriber<in ImageResponseData>
        ) {
            try {
                // Same as uploadImage but with the encoded-image request object. Both functions
                // deliver ImageResponseData.
                services.uploadBase64Image(base64ImageRequest, object : Callback<ImageResponseData> {
                    override fun onResponse(
                        call: Call<ImageResponseData>,
                        response: Response<ImageResponseData>
                    ) {
                        if (response.isSuccessful) {
                            val imageResponse = response.body()
                            subscriber.onSuccess(imageResponse)
                        } else {
                            assert(response.errorBody() != null)
                            val jsonObjectResponse = parseJsonResponse(host, response.errorBody())
                            if (jsonObjectResponse != null) {
                                val imageResponse = Gson().fromJson(
                                    jsonObjectResponse.toString(),
                                    ImageResponseData::class.java
                                )
                                subscriber.onSuccess(imageResponse)
                            } else {
                                subscriber.onError(Throwable(parseMessageResponse(host, response.errorBody())))
                            }
                        }
                    }

                    override fun onFailure(call: Call<ImageResponseData>, t: Throwable) {
                        subscriber.onError(t)
                    }
                })
            } catch (ex: Exception) {
                Timber.e(ex.message)
                subscriber.onError(ex)
            }
        }

        /**
         * download image
         *
         * @param url        image location
         * @param subscriber subscriber which will receive the response
         */
        private fun downloadImage(url: String?, subscriber: SingleSubscriber<in ResponseBody>) {
            // A 2xx reply passes the raw body on to the subscriber. A non-2xx reply logs its
            // status and signals onError, with no parsing.
            services.downloadImage(url, object : Callback<ResponseBody> {
                override fun onResponse(
                    call: Call<ResponseBody>,
                    response: Response<ResponseBody>
                ) {
                    if (response.isSuccessful) {
                        val responseData = response.body()
                        subscriber.onSuccess(responseData)
                    } else {
                        Log.e("error", "Failed to getImage Error code" + response.code())
                        subscriber.onError(null)
                    }
                }

                override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                    subscriber.onError(t)
                }
            })
        }

        /**
         * post secret pair
         *
         * @param url        address of the client registration
         * @param subscriber subscriber which will receive the response
         */
        private fun registerClient(url: String?, subscriber: SingleSubscriber<in RegisterClientApiResponse>) {
            // A 2xx reply passes its RegisterClientApiResponse on. A non-2xx reply logs its status
            // and signals onError.
            services.registerClient(url, object : Callback<RegisterClientApiResponse> {
                override fun onResponse(
                    call: Call<RegisterClientApiResponse>,
                    response: Response<RegisterClientApiResponse>
                ) {
                    if (response.isSuccessful) {
                        val responseData = response.body()
                        subscriber.onSuccess(responseData)
                    } else {
                        Log.e("error", "Failed to postRegisterClint Error code" + response.code())
                        subscriber.onError(null)
                    }
                }

                override fun onFailure(call: Call<RegisterClientApiResponse>, t: Throwable) {
                    subscriber.onError(t)
                }
            })
        }

        /**
         * get secret map
         *
         * @param url        address of the client secret
         * @param subscriber subscriber which will receive the response
         */
        private fun getClientSecret(
            url: String?,
            clientSecretBody: ClientSecretBody?,
            subscriber: SingleSubscriber<in ClientSecretApiResponse>
        ) {
            // A 2xx reply passes its ClientSecretApiResponse on. A non-2xx reply logs its status
            // and signals onError, with no error body parsing.
            services.getClientSecret(
                url,
                clientSecretBody,
                object : Callback<ClientSecretApiResponse> {
                    override fun onResponse(
                        call: Call<ClientSecretApiResponse>,
                        response: Response<ClientSecretApiResponse>
                    ) {
                        if (response.isSuccessful) {
                            val responseData = response.body()
                            subscriber.onSuccess(responseData)
                        } else {
                            Log.e("error", "Failed to getClientSecret Error code" + response.code())
                            subscriber.onError(null)
                        }
                    }

                    override fun onFailure(call: Call<ClientSecretApiResponse>, t: Throwable) {
                        subscriber.onError(t)
                    }
                })
        }

        /**
         * send analytics event to integrated applications
         *
         * @param url        address the event is pushed to
         * @param subscriber subscriber which will receive the response
         */
        private fun pushAnalyticsEvent(
            url: String?,
            pushClientBody: InsightAnalyticsPushClientBody?,
            subscriber: SingleSubscriber<in PushClientApiResponse>
        ) {
            // Pushes one event. A non-2xx reply logs its HTTP status and signals onError.
            services.pushAnalyticsEvent(
                url,
                pushClientBody,
                object : Callback<PushClientApiResponse> {
                    override fun onResponse(
                        call: Call<PushClientApiResponse>,
                        response: Response<PushClientApiResponse>
                    ) {
                        if (response.isSuccessful) {
                            val responseData = response.body()
                            subscriber.onSuccess(responseData)
                        } else {
                            Log.e("error", "Failed to post PushEvent Error code" + response.code())
                            subscriber.onError(null)
                        }
                    }

                    override fun onFailure(call: Call<PushClientApiResponse>, t: Throwable) {
                        subscriber.onError(t)
                    }
                })
        }

        /**
         * Adjusts ApiClient settings before the upload and restores them on every exit. The result
         * is a VideoUploadResponse built from the status and ETag, or parsed from a JSON error
         * body.
         */
        private fun uploadVideo(
            isChunked: Boolean,
            host: CloudClient,
            location: String?,
            body: RequestBody?,
            subscriber: SingleSubscriber<in VideoUploadResponse>
        ) {
            try {
                // Example: with isChunked false, block-blob type and video content type are set.
                // With isChunked true, content type and blob type are both cleared instead.
                if (!isChunked) {
                    ApiClient.getOrCreateInstance(getContextOf(host))?.setBlockBlobType()
                    ApiClient.getOrCreateInstance(getContextOf(host))?.setVideoContentType()
                } else {
                    ApiClient.getOrCreateInstance(getContextOf(host))?.clearContentType()
                    ApiClient.getOrCreateInstance(getContextOf(host))?.clearBlobType()
                }
                // Multipart is switched off for every video upload, whatever isChunked is.
                ApiClient.getOrCreateInstance(getContextOf(host))?.disableMultipart()
                // Refresh is switched on before sending. getVideoInformation is the function here
                // that switches it off while its own call runs.
                ApiClient.refreshTokenEnabled = true
                services.uploadVideo(location, body, object : Callback<ResponseBody> {
                    override fun onResponse(
                        call: Call<ResponseBody>,
                        response: Response<ResponseBody>
                    ) {
                        if (response.isSuccessful) {
                            // Every exit path clears the blob and content types and switches
                            // refresh on. That covers success, an error reply, a network failure
                            // and a thrown exception.
                            ApiClient.getOrCreateInstance(getContextOf(host))?.clearBlobType()
                            ApiClient.getOrCreateInstance(getContextOf(host))?.clearContentType()
                            ApiClient.refreshTokenEnabled = true
                            val uploadResponse = response.body()
                            val videoUploadResponse = VideoUploadResponse()
                            // Example: a 201 reply gives status "201". The result is built from
                            // the status code and the ETag header, not from the response body.
                            videoUploadResponse.status = response.code().toString()
                            // header returns null when ETag is absent, and calling toString on
                            // that null gives the text "null", so etag always holds a string. An
                            // ETag that arrives quoted keeps its quotes.
                            videoUploadResponse.etag = response.raw().header("ETag").toString() + ""
                            subscriber.onSuccess(videoUploadResponse)
                        } else {
                            ApiClient.getOrCreateInstance(getContextOf(host))?.clearBlobType()
                            ApiClient.getOrCreateInstance(getContextOf(host))?.clearContentType()
                            ApiClient.refreshTokenEnabled = true
                            assert(response.errorBody() != null)
                            val jsonObjectResponse = parseJsonResponse(host, response.errorBody())
                            if (jsonObjectResponse != null) {
                                val videoUploadResponse = Gson().fromJson(
                                    jsonObjectResponse.toString(),
                                    VideoUploadResponse::class.java
                                )
                                subscriber.onSuccess(videoUploadResponse)
                            } else {
                                subscriber.onError(Throwable(parseMessageResponse(host, response.errorBody())))
                            }
                        }
                    }

                    // Restores the ApiClient settings before reporting the failure. The log line
                    // appears only with debug logging on.
                    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                        ApiClient.getOrCreateInstance(getContextOf(host))?.clearBlobType()
                        ApiClient.getOrCreateInstance(getContextOf(host))?.clearContentType()
                        ApiClient.refreshTokenEnabled = true
                        if (SdkUiHelper.debugLogging) Timber.e(
                            "uploadVideo API Response Failure ==>> %s",
                            t.message
                        )
                        subscriber.onError(t)
                    }
                })
            } catch (ex: Exception) {
                // Restores the same settings when issuing the call throws, then reports the
                // exception.
                ApiClient.getOrCreateInstance(getContextOf(host))?.clearBlobType()
                ApiClient.getOrCreateInstance(getContextOf(host))?.clearContentType()
                ApiClient.refreshTokenEnabled = true
                if (SdkUiHelper.debugLogging)
                    Timber.e(ex)
                subscriber.onError(ex)
            }
        }

        private fun downloadVideo(location: String?, subscriber: SingleSubscriber<in ResponseBody>) {
            services.downloadVideo(location, object : Callback<ResponseBody> {
                override fun onResponse(
                    call: Call<ResponseBody>,
                    response: Response<ResponseBody>
                ) {
                    if (response.isSuccessful) {
                        val result = response.body()
                        subscriber.onSuccess(result)
                    } else {
                        // Example: a 404 reply gives the message "Unable to download video 404".
                        // No error body is parsed.
                        subscriber.onError(Throwable("Unable to download video " + response.code()))
                    }
                }

                override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                    subscriber.onError(t)
                }
            })
        }

        private fun getVideoInformation(
            host: CloudClient,
            fileType: String?,
            mime: String?,
            organizationId: String?,
            subscriber: SingleSubscriber<in VideoPathInfoResponse>
        ) {
            try {
                // Refresh is switched off, and block-blob plus video content type are set, only
                // for this call. Every path below switches refresh back on and clears both
                // settings before notifying the subscriber.
                ApiClient.refreshTokenEnabled = false
                ApiClient.getOrCreateInstance(getContextOf(host))?.setBlockBlobType()
                ApiClient.getOrCreateInstance(getContextOf(host))?.setVideoContentType()
                services.getVideoInformation(
                    fileType,
                    mime,
                    organizationId,
                    object : Callback<VideoPathInfoResponse> {
                        override fun onResponse(
                            call: Call<VideoPathInfoResponse>,
                            response: Response<VideoPathInfoResponse>
                        ) {
                            // The success path restores the settings before calling onSuccess, so
                            // the subscriber sees the plain settings.
                            if (response.isSuccessful) {
                                val videoInfoResponse = response.body()
                                ApiClient.refreshTokenEnabled = true
                                ApiClient.getOrCreateInstance(getContextOf(host))?.clearBlobType()
                                ApiClient.getOrCreateInstance(getContextOf(host))?.clearContentType()
                                subscriber.onSuccess(videoInfoResponse)
                            } else {
                                ApiClient.refreshTokenEnabled = true
                                ApiClient.getOrCreateInstance(getContextOf(host))?.clearBlobType()
                                ApiClient.getOrCreateInstance(getContextOf(host))?.clearContentType()
                                val jsonObjectResponse =
                                    parseJsonResponse(host, response.errorBody())
                                if (jsonObjectResponse != null) {
                                    val videoInfoResponse = Gson().fromJson(
                                        jsonObjectResponse.toString(),
                                        VideoPathInfoResponse::class.java
                                    )
                                    subscriber.onSuccess(videoInfoResponse)
                                } else {
                                    subscriber.onError(Throwable(parseMessageResponse(host, response.errorBody())))
                                }
                            }
                        }

                        // Restores refresh and clears both settings, then logs with the debug flag
                        // and signals onError.
                        override fun onFailure(call: Call<VideoPathInfoResponse>, t: Throwable) {
                            ApiClient.refreshTokenEnabled = true
                            ApiClient.getOrCreateInstance(getContextOf(host))?.clearBlobType()
                            ApiClient.getOrCreateInstance(getContextOf(host))?.clearContentType()
                            if (SdkUiHelper.debugLogging) Timber.e(
                                "getVideoInformation API Response Failure ==>> " + t.message
                            )
                            subscriber.onError(t)
                        }
                    })
            } catch (ex: Exception) {
                // Applies the same restoration when issuing the call throws, before reporting the
                // exception.
                ApiClient.refreshTokenEnabled = true
                ApiClient.getOrCreateInstance(getContextOf(host))?.clearBlobType()
                ApiClient.getOrCreateInstance(getContextOf(host))?.clearContentType()

                if (SdkUiHelper.debugLogging)
                    Timber.e(ex)
                subscriber.onError(ex)
            }
        }

        private fun uploadFile(
            host: CloudClient,
            location: String?,
            body: MultipartBody.Part?,
            subscriber: SingleSubscriber<in FileUploadResponse>
        ) {
            // Sets any-content-type and turns multipart on before sending. resetContentType and
            // disableMultipart undo both after the reply or the failure. Note that
            // resetContentType is a different call from the clearContentType used by the video
            // functions.
            ApiClient.getOrCreateInstance(getContextOf(host))?.setAnyContentType()
            ApiClient.getOrCreateInstance(getContextOf(host))?.enableMultipart()
            services.uploadFile(location, body, object : Callback<FileUploadResponse> {
                override fun onResponse(
                    call: Call<FileUploadResponse>,
                    response: Response<FileUploadResponse>
                ) {
                    if (response.isSuccessful) {
                        val result = response.body()
                        subscriber.onSuccess(result)
                    } else {
                        // Example: a 413 reply gives the message "Unable to upload video 413". No
                        // error body is parsed.
                        subscriber.onError(Throwable("Unable to upload video " + response.code()))
                    }
                    // Runs after the subscriber has been notified, on both the success and the
                    // error reply.
                    ApiClient.getOrCreateInstance(getContextOf(host))?.resetContentType()
                    ApiClient.getOrCreateInstance(getContextOf(host))?.disableMultipart()
                }

                override fun onFailure(call: Call<FileUploadResponse>, t: Throwable) {
                    // Notifies the subscriber first, then resets the content type and multipart,
                    // the same order as in onResponse.
                    subscriber.onError(t)
                    ApiClient.getOrCreateInstance(getContextOf(host))?.resetContentType()
                    ApiClient.getOrCreateInstance(getContextOf(host))?.disableMultipart()
                }
            })
        }

        private fun getOrganization(
            organizationId: String?,
            host: CloudClient,
            subscriber: SingleSubscriber<in OrganizationApiResponse>
        ) {
            // A 2xx reply passes its body, which may be null given the nullable callback type, to
            // onSuccess. Error replies are filtered by their code instead of being accepted
            // wholesale as in most functions here.
            services.getOrganization(organizationId, object : Callback<OrganizationApiResponse?> {
               override fun onResponse(call: Call<OrganizationApiResponse?>, response: Response<OrganizationApiResponse?>) {
                    if (response.isSuccessful) {
                        val result = response.body()
                        subscriber.onSuccess(result)
                    } else {
                        // Parses and deserialises the error body in one chain. If the body is not
                        // a JSON object, organizationResponse is null and the else branch below
                        // runs.
                        val organizationResponse = parseJsonResponse(host, response.errorBody())?.let { Gson().fromJson(it.toString(),
                                OrganizationApiResponse::class.java) }
                        // Example: an error reply whose JSON code is 1007 reaches onSuccess. Code
                        // 1005, or no parsable body, goes to onError.
                        if (organizationResponse?.code == 1007) {
                            subscriber.onSuccess(organizationResponse)
                        } else {
                            // The message is the first entry of the response's message list. It is
                            // null when that list is empty or missing or when the body could not
                            // be parsed.
                            subscriber.onError(Throwable(organizationResponse?.message?.firstOrNull()))
                        }
                    }
                }

                override fun onFailure(call: Call<OrganizationApiResponse?>, t: Throwable) {
                    subscriber.onError(t)
                }
            })
        }

    }

}
