/*
 * Declares the backend's HTTP endpoints as a Retrofit interface. It covers sign-in, OTP and
 * password reset, tours, steps, categories, applications, organizations, and file, image and audio
 * transfers. Retrofit turns each method into a Call, and nothing goes over the wire until the
 * caller executes or enqueues it. The reply is converted to the type named in the Call, or left as
 * a raw ResponseBody where that is the type. Most methods send a typed body or query parameters to
 * a fixed path. The @Url methods instead take an address supplied at run time.
 */
package GarroNia.OPEN_BRACE

import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody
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
import org.zenvenix.creator.restapi.model.ImageResponseData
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
import org.zenvenix.creator.restapi.model.TokenApiResponse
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
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.HTTP
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Query
import retrofit2.http.Url

interface ApiService {

    /**
     * The sign-in and sign-out paths have no leading slash, so they are appended to the base URL's
     * own path. Paths that start with a slash keep only the base URL's host. With a base URL whose
     * path is /api/, this call reaches /api/v3/user/signin, but getTourList reaches /v3/tour/list
     * on the same host. signInKeyServices, verifyOtp and resendOtp return the same LogInResponse
     * type as this call.
     */
    @POST("v3/user/signin")
    fun signIn(@Body body: LogInBody?): Call<LogInResponse?>?

    @POST("v3/user/signout")
    fun signOut(): Call<LogoutResponse?>?

    @POST("v3/user/signin/edcast")
    fun signInWithEdcast(@Body body: SSOLoginBody?): Call<LogInResponse?>?

    @POST("v3/user/keyservices/signin")
    fun signInKeyServices(@Body body: LogInBody?): Call<LogInResponse?>?

    @GET("/v3/category/list")
    fun getCategoryList(
        @Query("application_id") applicationId: Int,
        @Query("parent_id") parentId: Int,
        @Query("is_publish") isPublish: String?,
        @Query("limit") limit: Int,
        @Query("offset") offset: Int,
        @Query("type") type: String?,
        @Query("language") language: String?,
    ): Call<CategoryListApiResponse?>?

    @GET("/v3/tour/list")
    fun getTourList(
        @Query("limit") limit: Int,
        @Query("offset") offset: Int,
        @Query("organization_id") organizationId: String?,
        @Query("published_guides") publishedGuides: String?,
        @Query("search_text") search: String?,
        @Query("tour_type") tourType: String?
    ): Call<TourListApiObject?>?

    @GET("/v3/tour/list")
    fun getTourListFiltered(
        @Query("limit") limit: Int,
        @Query("offset") offset: Int,
        @Query("organization_id") organizationId: String?,
        @Query("application_id") applicationId: String?,
        @Query("category_id") categoryId: String?,
        @Query("search_text") search: String?,
        @Query("tour_type") tourType: String?,
        @Query("published_guides") publishedGuides: String?,
        @Query("tour_url") tourUrl: String?,
        @Query("app_name") appName: String?,
        @Query("language") language: String?,
    ): Call<TourListApiObject?>?

    @GET("/v3/tour/search")
    fun searchTours(
        @Query("limit") limit: Int,
        @Query("offset") offset: Int,
        @Query("organization_id") organizationId: String?,
        @Query("application_id") applicationId: String?,
        @Query("category_id") categoryId: String?,
        @Query("search_text") search: String?,
        @Query("tour_type") tourType: String?,
        @Query("is_published") isPublished: String?,
        @Query("app_name") appName: String?,
        @Query("language") language: String?,
    ): Call<TourListApiObject?>?

    @GET("/v3/application/list")
    fun getApplicationList(
        @Query("limit") limit: Int,
        @Query("offset") offset: Int,
        @Query("organization_id") organizationId: String?,
        @Query("type") type: String?,
        @Query("mobile_app_id") mobileAppId: String?
    ): Call<AllApplicationApiResponse?>?

    @GET("/v3/tour")
    fun getTour(@Query("tour_id") tourId: String?): Call<TourApiResponse?>?

    @GET("/v3/tour")
    fun getTourLocalized(
        @Query("tour_id") tourId: String?,
        @Query("language") language: String?
    ): Call<TourApiResponse?>?

    @POST("/v3/tour")
    fun postTour(@Body body: TourPostBody?): Call<TourPostApiResponse?>?

    @POST("/v3/step")
    fun postStep(@Body body: StepPostBody?): Call<StepPostApiResponse?>?

    @PUT("/v3/step")
    fun updateStep(@Body body: StepPostBody?): Call<StepPostApiResponse?>?

    @POST("/v3/category")
    fun postCategory(@Body body: CategoryPostBody?): Call<CategoryPostApiResponse?>?

    @GET("/v3/user/token")
    fun getToken(): Call<TokenApiResponse?>?

    @PUT("/v3/category/publish")
    fun publishCategory(@Body body: PublishCategoryBody?): Call<PublishCategoryApiResponse?>?

    @PUT("/v3/category")
    fun updateCategory(@Body body: EditCategoryBody?): Call<CategoryPostApiResponse?>?

    @HTTP(method = "DELETE", path = "/v3/category", hasBody = true)
    fun deleteCategory(@Body body: DeleteCategoryBody?): Call<DeleteCategoryApiResponse?>?

    // the part name also carries the file name of the uploaded image
    @Multipart
    @POST("/v3/file/image")
    fun uploadImage(
        @Part("image\"; filename=\"myfile.jpg\" ") file: RequestBody?,
        @Part("organization_id") organization_id: RequestBody?
    ): Call<ImageResponseData?>?

    @POST("/v3/tour/unlock")
    fun unlockTour(@Body body: TourUnlockBody?): Call<TourUnlockApiResponse?>?

    @HTTP(method = "DELETE", path = "/v3/tour", hasBody = true)
    fun deleteTour(@Body body: TourDeleteBody?): Call<TourDeleteApiResponse?>?

    @HTTP(method = "DELETE", path = "/v3/step", hasBody = true)
    fun deleteStep(@Body body: StepDeleteBody?): Call<StepDeleteApiResponse?>?

    @POST("/v3/step/updateorder")
    fun updateStepOrder(@Body body: RequestBody?): Call<StepUpdateOrderApiResponse?>?

    @GET("/v3/file/audio")
    fun getAudioFile(
        @Query("audio_text") audioText: String?,
        @Query("language") language: String?
    ): Call<AudioFileApiResponse?>?

    @POST("/v3/tour/publish")
    fun publishTour(@Body body: TourPublishBody?): Call<TourPublishApiResponse?>?

    @PUT("/v3/tour")
    fun editTour(@Body body: TourEditBody?): Call<TourPostApiResponse?>?

    @GET
    fun fetchUrl(@Url url: String?): Call<ResponseBody?>?

    @POST
    fun registerClient(@Url url: String?): Call<RegisterClientApiResponse?>?

    @POST
    fun createClientSecret(@Url url: String?, @Body clientSecretBody: ClientSecretBody?): Call<ClientSecretApiResponse?>?

    @POST
    fun pushClient(@Url url: String?, @Body body: RequestBody?): Call<PushClientApiResponse?>?

    @GET("/v3/organization/signature")
    abstract fun getCdnSignature(
        @Query("organization_id") organizationId: String?
    ): Call<CDNSignatureResponse?>?

    @GET("/v3/user/password/reset")
    fun requestPasswordReset(@Query("email") email: String?): Call<ForgotPasswordResponse?>?

    @POST("/v3/user/verify")
    fun verifyOtp(@Body body: LogInOtpVerifyBody?): Call<LogInResponse?>?

    @POST("/v3/user/otp/resend")
    fun resendOtp(@Body body: LogInResendOtpVerifyBody?): Call<LogInResponse?>?

    @POST("/v3/file/base64image")
    fun uploadBase64Image(@Body request: Base64ImageRequest?): Call<ImageResponseData?>?

    @GET("/v3/file/upload/url")
    fun getVideoUploadUrl(
        @Query("file_type") fileType: String?,
        @Query(value = "mime", encoded = true) mime: String?,
        @Query("organization_id") organizationId: String?
    ): Call<VideoPathInfoResponse?>?

    @PUT
    fun putFile(@Url url: String?, @Body body: RequestBody?): Call<ResponseBody?>?

    @GET
    fun fetchFile(@Url path: String?): Call<ResponseBody?>?

    // upload file to ftp
    @Multipart
    @POST("/v3/file/upload/ftp")
    fun uploadFtpFile(
        @Part file: MultipartBody.Part?,
        @Query("file_id") fileId: String?
    ): Call<FileUploadResponse?>?

    @GET("/v3/organization")
    fun getOrganization(
        @Query("organization_id") organizationId: String?
    ): Call<OrganizationApiResponse?>?

    @GET("/v3/application")
    fun getApplication(@Query("application_id") applicationId: String): Call<ApplicationResponse>

}
