/*
 * Holds one Retrofit ApiService for the creator and wraps each endpoint in a method that enqueues
 * the call with the caller's Callback. Every request is asynchronous, and its result arrives only
 * through that callback. The single instance from getInstance must be set up in order: setBaseUrl,
 * then setHttpClient or setInterceptor, then build, which creates api. Calling an endpoint method
 * before build throws UninitializedPropertyAccessException from the lateinit field. Most wrappers
 * pass their arguments straight through; a few first build JSON or plain text request bodies.
 */
package GarroNia.OPEN_BRACE

import com.google.gson.Gson
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.ResponseBody
import org.json.JSONObject
import org.zenvenix.creator.restapi.model.AllApplicationApiResponse
import org.zenvenix.creator.restapi.model.ApplicationResponse
import org.zenvenix.creator.restapi.model.AudioFileApiResponse
import org.zenvenix.creator.restapi.model.Base64ImageRequest
import org.zenvenix.creator.restapi.model.CDNSignatureResponse
import org.zenvenix.creator.restapi.model.CategoryListApiResponse
import org.zenvenix.creator.restapi.model.CategoryPostApiResponse
import org.zenvenix.creator.restapi.model.CategoryPostBody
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
import org.zenvenix.creator.restapi.model.organizationSetting.OrganizationApiResponse
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class TokenManager private constructor() {
    /**
     * Read only by build, so a later change has no effect until build runs again.
     */
    private var baseUrl: String? = null
    private var httpClient: OkHttpClient? = null
    private var interceptor: Interceptor? = null
    lateinit var api: ApiService

    fun setBaseUrl(baseUrl: String) {
        this.baseUrl = baseUrl
    }

    /**
     * A client given here is used as it is, so any interceptor must already be inside it.
     */
    fun setHttpClient(httpClient: OkHttpClient?) {
        this.httpClient = httpClient
    }

    fun setInterceptor(interceptor: Interceptor?) {
        this.interceptor = interceptor
    }

    /**
     * A supplied client wins and the interceptor is then ignored. Without a client the interceptor
     * must be set, and a missing baseUrl throws the same way through !!. Retrofit also rejects a
     * base URL that does not end in a slash.
     */
    fun build() {
        val client = httpClient ?: OkHttpClient.Builder().addInterceptor(interceptor!!).build()
        api = Retrofit.Builder()
            .baseUrl(baseUrl!!)
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ApiService::class.java)
    }

    /**
     * Casts the untyped Call to the callback's type with no runtime check, so each wrapper must
     * pair a Call with a Callback of the same response type. A null Call fails the cast and
     * throws.
     */
    @Suppress("UNCHECKED_CAST")
    private fun <T> Call<*>?.send(callback: Callback<T>) = (this as Call<T>).enqueue(callback)

    /**
     * Wraps a JSON string as a body with media type application/json and charset utf-8.
     */
    private fun String.toJsonBody(): RequestBody = toRequestBody(JSON_MEDIA_TYPE.toMediaType())

    /**
     * logIn and logInChecked take the same body and callback and differ only in the endpoint they
     * call.
     */
    fun logIn(body: LogInBody?, callback: Callback<LogInResponse>) = api.signIn(body).send(callback)

    fun logInChecked(body: LogInBody?, callback: Callback<LogInResponse>) =
        api.signInKeyServices(body).send(callback)

    fun logOut(callback: Callback<LogoutResponse>) = api.signOut().send(callback)

    fun ssoLogIn(body: SSOLoginBody?, callback: Callback<LogInResponse>) = api.signInWithEdcast(body).send(callback)

    fun getCdnSignature(organizationId: String?, callback: Callback<CDNSignatureResponse>) =
        api.getCdnSignature(organizationId).send(callback)

    fun forgotPassword(email: String?, callback: Callback<ForgotPasswordResponse>) =
        api.requestPasswordReset(email).send(callback)

    fun verifyOtp(body: LogInOtpVerifyBody?, callback: Callback<LogInResponse>) = api.verifyOtp(body).send(callback)

    fun resendVerifyOtp(body: LogInResendOtpVerifyBody?, callback: Callback<LogInResponse>) =
        api.resendOtp(body).send(callback)

    /**
     * Paging is by limit and offset, passed through with the filters unchanged.
     */
    fun getCategories(
        applicationId: Int, parentId: Int, isPublish: String?, limit: Int, offset: Int,
        type: String?, language: String?, callback: Callback<CategoryListApiResponse>
    ) = api.getCategoryList(applicationId, parentId, isPublish, limit, offset, type, language).send(callback)

    fun getApplications(
        limit: Int, offset: Int, organizationId: String?, type: String?, mobileAppId: String?,
        callback: Callback<AllApplicationApiResponse>
    ) = api.getApplicationList(limit, offset, organizationId, type, mobileAppId).send(callback)

    fun getApplication(applicationId: String, callback: Callback<ApplicationResponse>) =
        api.getApplication(applicationId).send(callback)

    /**
     * data must not be null, or the !! throws. The guide search below unpacks the same fields,
     * except tour_url.
     */
    fun getTourList(data: GuideRequestData?, callback: Callback<TourListApiObject>) = api.getTourListFiltered(
        data!!.limit, data.offset, data.organization_id, data.application_id, data.category_id, data.search_text,
        data.tour_type, data.published_guides, data.tour_url, data.app_name, data.language
    ).send(callback)

    fun getTourListForGuide(data: GuideRequestData?, callback: Callback<TourListApiObject>) = api.searchTours(
        data!!.limit, data.offset, data.organization_id, data.application_id, data.category_id, data.search_text,
        data.tour_type, data.published_guides, data.app_name, data.language
    ).send(callback)

    fun getTourListPaged(
        limit: Int, offset: Int, organizationId: String?, publishedGuides: String?, search: String?,
        callback: Callback<TourListApiObject>
    ) = api.getTourList(limit, offset, organizationId, publishedGuides, search, null).send(callback)

    fun getTour(tourId: String?, callback: Callback<TourApiResponse>) = api.getTour(tourId).send(callback)

    /**
     * Same as getTour, plus a language for the localized endpoint.
     */
    fun getTourByKey(tourId: String?, language: String?, callback: Callback<TourApiResponse>) =
        api.getTourLocalized(tourId, language).send(callback)

    fun deleteCategory(body: DeleteCategoryBody?, callback: Callback<DeleteCategoryApiResponse>) =
        api.deleteCategory(body).send(callback)

    fun publishCategory(body: PublishCategoryBody?, callback: Callback<PublishCategoryApiResponse>) =
        api.publishCategory(body).send(callback)

    fun unlockTour(body: TourUnlockBody?, callback: Callback<TourUnlockApiResponse>) =
        api.unlockTour(body).send(callback)

    fun deleteTour(body: TourDeleteBody?, callback: Callback<TourDeleteApiResponse>) =
        api.deleteTour(body).send(callback)

    fun publishTour(body: TourPublishBody?, callback: Callback<TourPublishApiResponse>) =
        api.publishTour(body).send(callback)

    fun editTour(body: TourEditBody?, callback: Callback<TourPostApiResponse>) = api.editTour(body).send(callback)

    fun editCategory(body: EditCategoryBody?, callback: Callback<CategoryPostApiResponse>) =
        api.updateCategory(body).send(callback)

    fun updateStep(body: StepPostBody?, callback: Callback<StepPostApiResponse>) =
        api.updateStep(body).send(callback)

    fun postSteps(body: StepPostBody?, callback: Callback<StepPostApiResponse>) = api.postStep(body).send(callback)

    fun createTour(body: TourPostBody?, callback: Callback<TourPostApiResponse>) = api.postTour(body).send(callback)

    fun createCategory(body: CategoryPostBody?, callback: Callback<CategoryPostApiResponse>) =
        api.postCategory(body).send(callback)

    fun deleteStep(body: StepDeleteBody?, callback: Callback<StepDeleteApiResponse>) =
        api.deleteStep(body).send(callback)

    /**
     * The body is built by hand, and org.json drops a key whose value is null. So a null body
     * sends {}, and tour_id 5 with json null sends {"tour_id":5}.
     */
    fun updateStepOrder(body: StepUpdateOrderBody?, callback: Callback<StepUpdateOrderApiResponse>) =
        api.updateStepOrder(
            JSONObject().put("tour_id", body?.tour_id).put("json", body?.json).toString().toJsonBody()
        ).send(callback)

    fun getAudioFile(audioText: String?, language: String?, callback: Callback<AudioFileApiResponse>) =
        api.getAudioFile(audioText, language).send(callback)

    fun uploadImage(body: RequestBody?, organizationId: String?, callback: Callback<ImageResponseData>) =
        api.uploadImage(body, organizationId?.toRequestBody(TEXT_MEDIA_TYPE.toMediaType())).send(callback)

    fun uploadBase64Image(request: Base64ImageRequest?, callback: Callback<ImageResponseData>) =
        api.uploadBase64Image(request).send(callback)

    /**
     * Hands back the raw ResponseBody, which the callback must read and close.
     */
    fun downloadImage(url: String?, callback: Callback<ResponseBody>) = api.fetchUrl(url).send(callback)

    fun registerClient(url: String?, callback: Callback<RegisterClientApiResponse>) =
        api.registerClient(url).send(callback)

    fun getClientSecret(url: String?, body: ClientSecretBody?, callback: Callback<ClientSecretApiResponse>) =
        api.createClientSecret(url, body).send(callback)

    fun pushAnalyticsEvent(
        url: String?, body: InsightAnalyticsPushClientBody?, callback: Callback<PushClientApiResponse>
    ) = api.pushClient(url, Gson().toJson(body).toJsonBody()).send(callback)

    fun uploadVideo(url: String?, body: RequestBody?, callback: Callback<ResponseBody>) =
        api.putFile(url, body).send(callback)

    fun downloadVideo(url: String?, callback: Callback<ResponseBody>) = api.fetchFile(url).send(callback)

    fun getVideoInformation(
        fileType: String?, mime: String?, organizationId: String?, callback: Callback<VideoPathInfoResponse>
    ) = api.getVideoUploadUrl(fileType, mime, organizationId).send(callback)

    fun uploadFile(fileId: String?, part: MultipartBody.Part?, callback: Callback<FileUploadResponse>) =
        api.uploadFtpFile(part, fileId).send(callback)

    /**
     * The callback type allows a null response body.
     */
    fun getOrganization(organizationId: String?, callback: Callback<OrganizationApiResponse?>) =
        api.getOrganization(organizationId).send(callback)

    companion object {
        // Media types for the JSON and plain text bodies built above.
        private const val JSON_MEDIA_TYPE = "application/json; charset=utf-8"
        private const val TEXT_MEDIA_TYPE = "text/plain"

        // Created on the first getInstance call and returned by every later one; the private
        // constructor leaves this as the only way to get an instance.
        private var instance: TokenManager? = null

        @JvmStatic
        fun getInstance(): TokenManager {
            if (instance == null) {
                instance = TokenManager()
            }
            return instance!!
        }
    }
}
