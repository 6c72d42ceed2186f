/*
 * Declares the app's HTTP endpoints as a Retrofit interface and builds the client that serves
 * them. Most methods return a Call that the caller must enqueue or execute, while
 * sendReminderEmail and the three property getters return RxJava types that send their request
 * when subscribed. getVoxyApi joins an OkHttp interceptor that reads the cached token on every
 * request, Gson for request and response bodies, and a main-thread executor for enqueued
 * callbacks. The base URL is fixed when a client is built, so a new base URL needs a new client.
 */
package com.fennotra.news.api

import android.os.Handler
import android.os.Looper
import com.fennotra.news.mixin.Interactors
import com.fennotra.news.mixin.Vars
import com.fennotra.news.model.Features
import com.fennotra.news.model.FilterResponse
import com.fennotra.news.model.GroupClassesResponse
import com.fennotra.news.model.IsVpaOnly
import com.fennotra.news.model.Lesson
import com.fennotra.news.model.LessonListResponse
import com.fennotra.news.model.MustTakeVpa
import com.fennotra.news.model.NeedsAnalysisProgress
import com.fennotra.news.model.Preferences
import com.fennotra.news.model.ProgressResponse
import com.fennotra.news.model.Registration
import com.fennotra.news.model.ScheduleResponse
import com.fennotra.news.model.Scores
import com.fennotra.news.model.TrackListResponse
import com.fennotra.news.model.Translation
import com.fennotra.news.model.UserEventPageView
import com.fennotra.news.model.UserInfo
import io.reactivex.Completable
import io.reactivex.Observable
import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * The app's REST API, relative to Vars.getBASE_URL().
 * Requests carry "Authorization: Token <token>" once a user token is cached.
 */
interface VoxyApi {

    // Signs in with email and password, an auth token or a Facebook token
    @FormUrlEncoded
    @POST("api/login")
    fun login(
        @Field("email") email: String,
        @Field("password") password: String,
        @Field("auth_api_key") authApiKey: String,
        @Field("locale") locale: String,
        @Field("auth_token") authToken: String,
        @Field("facebook_token") facebookToken: String,
        @Field("version") version: String
    ): Call<Registration>

    /**
     * The email goes as a form field, and the reply comes back as a raw ResponseBody that Gson
     * does not parse.
     */
    @FormUrlEncoded
    @POST("api/passwordless")
    fun passwordlessSignIn(@Field("email") email: String): Call<ResponseBody>

    /**
     * Takes no parameters, so the server can only tell the user from the Authorization header that
     * the interceptor adds.
     */
    @GET("api/vpa/only")
    fun isVpaOnly(): Call<IsVpaOnly>

    @GET("api/vpa/required")
    fun getMustTakeVpa(): Call<MustTakeVpa>

    @GET("api/needs-analysis/progress")
    fun getNeedsAnalysisProgress(): Call<NeedsAnalysisProgress>

    /**
     * Subscribing sends the request. With the plain RxJava2 adapter it runs on the subscribing
     * thread unless subscribeOn is used.
     */
    @FormUrlEncoded
    @POST("api/reminders")
    fun sendReminderEmail(@Field("kind") kind: String): Completable

    @GET("api/preferences")
    fun getPreferences(): Call<Preferences>

    @GET("api/user")
    fun getUserInfo(): Call<UserInfo>

    @GET("api/features")
    fun getFeatures(): Call<Features>

    /**
     * Each read of the property gives a new Observable. It emits one parsed body and completes,
     * and the request only starts on subscription.
     */
    @get:GET("api/tracks/active")
    val activeTracks: Observable<TrackListResponse>

    @get:GET("api/scores")
    val scores: Observable<Scores>

    @get:GET("api/progress")
    val progress: Observable<ProgressResponse>

    /**
     * With trackId "12" and unitId 3, this sends DELETE api/tracks/active/12?unit_id=3.
     */
    @DELETE("api/tracks/active/{trackId}")
    fun deleteTrack(@Path("trackId") trackId: String, @Query("unit_id") unitId: Int): Call<ResponseBody>

    fun deleteActiveTrack(unitId: Int, trackId: String): Call<ResponseBody> = deleteTrack(trackId, unitId)

    /**
     * Here the track id is an Int form field, although deleteTrack takes it as a String.
     */
    @FormUrlEncoded
    @POST("api/tracks/active")
    fun setActiveTrack(@Field("track_id") trackId: Int): Call<ResponseBody>

    /**
     * Retrofit leaves out a query value only when it is null, so an empty category is still sent
     * as "category=".
     */
    @GET("api/explore")
    fun exploreLessons(@Query("category") category: String, @Query("search") search: String): Call<LessonListResponse>

    @GET("api/lessons/{id}")
    fun getLesson(@Path("id") id: String): Call<Lesson>

    /**
     * Retrofit URL-encodes both values, so text may contain spaces and punctuation.
     */
    @GET("api/translate")
    fun translate(@Query("text") text: String, @Query("target") target: String): Call<Translation>

    // Tutors free for a length (minutes), days of week and start times, in the given time zone
    @GET("api/tutoring/availability")
    fun getTutoringAvailability(
        @Query("timezone") timezone: String,
        @Query("length") length: String,
        @Query("days") dows: String,
        @Query("start_times") startTimes: String
    ): Call<FilterResponse>

    /**
     * All five values are strings sent as form fields, including the tutor id and the duration.
     */
    @FormUrlEncoded
    @POST("api/tutoring/appointments")
    fun bookTutoringAppointment(
        @Field("tutor_id") tutorId: String,
        @Field("duration") duration: String,
        @Field("date_time") dateTime: String,
        @Field("focus") focus: String,
        @Field("topic") topic: String
    ): Call<ScheduleResponse>

    /**
     * The appointment id goes in the path and only focus and topic are sent, so other appointment
     * details are not changed by this call.
     */
    @FormUrlEncoded
    @PUT("api/tutoring/appointments/{id}")
    fun updateTutorAppointment(
        @Path("id") appointmentId: Int,
        @Field("focus") focus: String,
        @Field("topic") topic: String
    ): Call<ResponseBody>

    @FormUrlEncoded
    @POST("api/tutoring/appointments/{id}/cancel")
    fun cancelTutorAppointment(@Path("id") appointmentId: Int, @Field("reason") reason: String): Call<ResponseBody>

    // Null start and end times are left out of the query
    @GET("api/group-classes")
    fun groupClasses(
        @Query("limit") limit: Int,
        @Query("offset") offset: Int,
        @Query("days") days: String,
        @Query("status") status: String,
        @Query("start_time") startTime: String?,
        @Query("end_time") endTime: String?
    ): Call<GroupClassesResponse>

    /**
     * There is no form encoding here, so Gson writes the event object to a JSON body.
     */
    @POST("api/events")
    fun sendEvent(@Body event: UserEventPageView): Call<ResponseBody>

    /**
     * JvmStatic lets Java callers use VoxyApi.getVoxyApi() without the Companion qualifier.
     */
    companion object {
        /**
         * Builds a client on the current base URL.
         */
        @JvmStatic
        fun getVoxyApi(): VoxyApi {
            // The interceptor runs on every request, so a token cached after the client is built
            // is still used without building a new client.
            val http = OkHttpClient.Builder()
                .addInterceptor { chain ->
                    val token = try {
                        // If reading the cache throws, the token becomes "" and the request is
                        // sent without authorization.
                        Interactors.cacheManager.userToken
                    } catch (e: Exception) {
                        ""
                    }
                    val request = chain.request()
                    // header() replaces any Authorization value already on the request, so a token
                    // "abc" always ends up as exactly "Token abc".
                    chain.proceed(
                        if (token.isEmpty()) request
                        else request.newBuilder().header("Authorization", "Token $token").build()
                    )
                }
                .build()
            // Relative paths such as "api/login" resolve against this base, which Retrofit
            // requires to end in "/". The callback executor affects only enqueued Calls, not Rx
            // results.
            return Retrofit.Builder()
                .baseUrl(Vars.getBASE_URL())
                .client(http)
                // Callbacks touch views: deliver them on the main thread on every VM.
                .callbackExecutor { Handler(Looper.getMainLooper()).post(it) }
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build()
                .create(VoxyApi::class.java)
        }
    }
}
