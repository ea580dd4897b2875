/*
 * The app's own helpers: logging, the stored session, text/image/screen helpers, the Retrofit
 * clients of the site and of the sign-on service, and the models they read.
 */
package com.velderen.ganteng

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.support.v4.text.HtmlCompat
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestManager
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.annotations.SerializedName
import com.velderen.ganteng.klcapi.models.WPLMSCourse
import com.velderen.ganteng.klcapi.models.WPLMSUser
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import org.json.JSONObject
import org.jsoup.Jsoup
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query
import java.lang.reflect.Type
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.TimeUnit

object Velderen {

    object Log {
        private const val TAG = "KLC"

        // A null message is logged as "null"; android.util.Log refuses null.
        fun d(message: String?) { android.util.Log.d(TAG, message.toString()) }
        fun i(message: String?) { android.util.Log.i(TAG, message.toString()) }
        fun w(message: String?) { android.util.Log.w(TAG, message.toString()) }
        fun e(message: String?) { android.util.Log.e(TAG, message.toString()) }
        fun wtf(message: String?) { android.util.Log.wtf(TAG, message.toString()) }
    }

    /**
     * The session lives in the same file and token key that klcapi/Helpers.kt reads. A user is
     * signed in while a token is stored, so isWplmsLogin and getUser().component1() always agree.
     */
    object Prefs {
        private const val FILE = "id.go.briretec.klc"
        private const val KEY_TOKEN = "wplms_accesstoken"
        private const val KEY_USER_ID = "wplms_user_id"
        private const val KEY_USERNAME = "wplms_username"
        private const val KEY_NAME = "wplms_name"
        private const val KEY_AVATAR = "wplms_avatar"
        private const val KEY_SSO_NAME = "briretec_nama"
        private const val KEY_SSO_NIP18 = "briretec_nip18"
        private const val KEY_SSO_EMAIL = "briretec_email"

        data class UserWplms(
            val isLogin: Boolean,
            val id: Int,
            val username: String,
            val name: String,
            val avatar: String?
        )

        private fun pref(context: Context): SharedPreferences {
            return context.getSharedPreferences(FILE, Context.MODE_PRIVATE)
        }

        /**
         * username is what the user signed in with (for the sign-on, the NIP18); klcapi's re-login
         * sends it back as both fbid and username.
         */
        fun setWplmsLogin(context: Context, username: String?, user: WPLMSUser.User.Signin.UserData?, token: WPLMSUser.User.Signin.Token?) {
            pref(context).edit()
                    .putString(KEY_TOKEN, token?.access_token ?: "")
                    .putString(KEY_USERNAME, username ?: "")
                    .putInt(KEY_USER_ID, user?.id ?: 0)
                    .putString(KEY_NAME, user?.name ?: username ?: "")
                    .putString(KEY_AVATAR, user?.avatar)
                    .apply()
        }

        fun setNewAccessToken(context: Context, accessToken: String) {
            pref(context).edit().putString(KEY_TOKEN, accessToken).apply()
        }

        fun setBriretecLoggedIn(context: Context, nama: String, nip18: String?, email: String) {
            pref(context).edit()
                    .putString(KEY_SSO_NAME, nama)
                    .putString(KEY_SSO_NIP18, nip18)
                    .putString(KEY_SSO_EMAIL, email)
                    .apply()
        }

        fun setLogout(context: Context) {
            pref(context).edit().clear().apply()
        }

        fun isWplmsLogin(context: Context): Boolean = getAccessToken(context).isNotEmpty()

        fun getUser(context: Context): UserWplms {
            val pref = pref(context)
            return UserWplms(
                    isWplmsLogin(context),
                    pref.getInt(KEY_USER_ID, 0),
                    getUsername(context),
                    pref.getString(KEY_NAME, "") ?: "",
                    pref.getString(KEY_AVATAR, null)
            )
        }

        /** "" when signed out: klcapi then still sends it, and the server answers 401. */
        fun getAccessToken(context: Context?): String {
            return context?.let { pref(it).getString(KEY_TOKEN, "") } ?: ""
        }

        /** "" when signed out, so klcapi's re-login is sent, refused, and the 401 reaches the caller. */
        fun getUsername(context: Context?): String {
            return context?.let { pref(it).getString(KEY_USERNAME, "") } ?: ""
        }
    }

    object Helper {

        /** The HTML to show, and the address of the video taken out of it (null when none). */
        data class VelderenGanteng(
            val html: String,
            val videoUrl: String?
        )

        private val videoHosts = Regex("youtube\\.com|youtube-nocookie\\.com|youtu\\.be|vimeo\\.com", RegexOption.IGNORE_CASE)

        fun stringFromHTML(html: String?): String {
            return if (html == null) "" else HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_LEGACY).toString().trim()
        }

        /** "2018-09-12T08:30:00" -> "12 September 2018"; text that is no such date comes back as is. */
        fun konversiTanggal(date: String): String {
            return try {
                val parsed = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).parse(date)
                SimpleDateFormat("d MMMM yyyy", Locale.ENGLISH).format(parsed)
            } catch (e: ParseException) {
                date
            }
        }

        /**
         * Takes the first video out of the HTML: an iframe from a video site, or a video element
         * (its own src or its first source). Other iframes stay in the HTML.
         */
        fun contentCleaner(html: String): VelderenGanteng {
            val doc = Jsoup.parseBodyFragment(html)
            doc.outputSettings().prettyPrint(false)
            var videoUrl: String? = null
            for (element in doc.select("iframe[src], video[src], video source[src]")) {
                val src = element.attr("src")
                if (element.tagName() == "iframe" && !videoHosts.containsMatchIn(src)) continue
                videoUrl = if (src.startsWith("//")) "https:$src" else src
                val video = if (element.tagName() == "source") element.parents().firstOrNull { it.tagName() == "video" } else null
                (video ?: element).remove()
                break
            }
            return VelderenGanteng(doc.body().html(), videoUrl)
        }

        /** {"paged":N} for all courses (category "0" or none), else {"paged":N,"category":"ID"}. */
        fun courseFilterByCategoryAsJsonString(categoryId: String?, page: Int?): String {
            val filter = JSONObject().put("paged", page ?: 1)
            if (!categoryId.isNullOrBlank() && categoryId != "0") {
                filter.put("category", categoryId)
            }
            return filter.toString()
        }

        fun loadImage(url: String?, imageView: ImageView, context: Context?) {
            glide(context ?: imageView.context)?.load(url)?.into(imageView)
        }

        fun loadImage(url: String?, imageView: ImageView, view: View) {
            loadImage(url, imageView, view.context)
        }

        fun loadImageAsAvatar(url: String?, imageView: ImageView, context: Context?) {
            glide(context ?: imageView.context)?.load(url)?.apply(RequestOptions.circleCropTransform())?.into(imageView)
        }

        fun loadImageAsAvatar(url: String?, imageView: ImageView, view: View) {
            loadImageAsAvatar(url, imageView, view.context)
        }

        /** Served from Glide's disk cache when the list has loaded it already, else fetched. */
        fun loadImageFromCache(url: String?, imageView: ImageView, context: Context) {
            glide(context)?.load(url)?.apply(RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL).dontAnimate())?.into(imageView)
        }

        // Responses can arrive after their screen is gone, and Glide refuses a destroyed activity.
        private fun glide(context: Context): RequestManager? {
            return if (context is Activity && context.isDestroyed) null else Glide.with(context)
        }

        @JvmOverloads
        fun startActivityWithFadeIn(context: Context, activity: Activity, target: Class<*>, extras: Bundle? = null) {
            val intent = Intent(context, target)
            if (extras != null) intent.putExtras(extras)
            activity.startActivity(intent)
            activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
        }

        fun hideKeyboard(activity: Activity) {
            val view = activity.currentFocus ?: View(activity)
            val inputManager = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputManager.hideSoftInputFromWindow(view.windowToken, 0)
        }
    }

    /**
     * The site's clients come from klcapi/ServiceGenerator.kt (the LMS one here without a token;
     * token requests call klcapi's serviceWplms themselves); the sign-on clients are built here.
     */
    object ServiceGenerator {

        fun <S> serviceWordpress(serviceClass: Class<S>): S {
            return com.velderen.ganteng.klcapi.ServiceGenerator.serviceWordpress(serviceClass)
        }

        fun <S> serviceWplms(serviceClass: Class<S>): S {
            return com.velderen.ganteng.klcapi.ServiceGenerator.serviceWplms(serviceClass, null, null)
        }

        /** The LMS sign-in of a sign-on identity; the identity itself travels in the request body. */
        @Suppress("UNUSED_PARAMETER")
        fun <S> getTokenFromOtherAuth(serviceClass: Class<S>, username: String?): S {
            return serviceWplms(serviceClass)
        }

        fun <S> briretecLoginService(serviceClass: Class<S>): S {
            return signOn().create(serviceClass)
        }

        @Suppress("UNUSED_PARAMETER")
        fun <S> briretecDataService(serviceClass: Class<S>, token: OAuth.AccessToken, context: Context): S {
            val bearer = Interceptor { chain ->
                chain.proceed(chain.request().newBuilder()
                        .header("Authorization", "Bearer ${token.access_token}")
                        .build())
            }
            return signOn(bearer).create(serviceClass)
        }

        private fun signOn(interceptor: Interceptor? = null): Retrofit {
            val httpClient = OkHttpClient.Builder()

            httpClient.connectTimeout(10, TimeUnit.SECONDS)
            httpClient.readTimeout(30, TimeUnit.SECONDS)
            if (interceptor != null) httpClient.addInterceptor(interceptor)

            return Retrofit.Builder()
                    .baseUrl("${OAuth.BriretecId.BRIRETEC_ID_URL}/")
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(httpClient.build())
                    .build()
        }
    }

    /** WordPress paths on `<site>/wp-json/wp/v2/`, LMS paths on `<site>/wp-json/wplms/v1/`. */
    interface WPLMSApiClient {

        @GET("posts?_embed=1")
        fun getLatestPosts(): Call<List<Model.KCModel.Post>>

        @GET("posts?_embed=1")
        fun getAllPosts(@Query("page") page: Long): Call<List<Model.KCModel.Post>>

        @GET("posts?_embed=1")
        fun getPostsByCategory(@Query("categories") catId: String, @Query("page") page: Long): Call<List<Model.KCModel.Post>>

        @GET("posts?_embed=1")
        fun getSearchPosts(@Query("search") query: String): Call<List<Model.KCModel.Post>>

        @GET("posts/{id}?_embed=1")
        fun getPostById(@Path("id") id: Long): Call<Model.KCModel.Post>

        @GET("course/featured")
        fun getFeaturedCourse(): Call<List<Model.Course.Featured>>

        /** filter: Helper.courseFilterByCategoryAsJsonString; an empty list past the last page. */
        @GET("course")
        fun getCourseByFilter(@Query("filter") filter: String): Call<MutableList<Model.Course.Courses>>

        @GET("course/{id}")
        fun getCourseDetail(@Path("id") courseId: Int): Call<List<Model.Course.CourseDetail>>

        @GET("user/coursestatus/{id}")
        fun getCourseDetailInCourseStatus(@Path("id") courseId: Int): Call<WPLMSUser.CourseStatus>

        @GET("user/coursestatus/{courseId}/item/{itemId}")
        fun getItemDetail(@Path("courseId") courseId: Int, @Path("itemId") itemId: Int): Call<Model.Course.CourseItem>

        /** body: {"username","password","client_id","state"} as JSON text. */
        @POST("user/signin")
        fun loginWplms(@Body body: String): Call<Model.UserSignin.Result>

        /** body: {"fbid","username","client_id","state"} as JSON text. */
        @POST("user/signin")
        fun loginAfterExtOauth(@Body body: String): Call<Model.UserSignin.Result>
    }

    /**
     * Read by Gson. Where klcapi/models holds the same data, these hold (or callers use) that class.
     */
    object Model {

        object KCModel {
            data class Post(
                val id: Long,
                val date: String,
                val title: _rendered,
                val content: _rendered?,
                val _embedded: Embedded?
            )

            data class _rendered(
                val rendered: String
            )

            data class Embedded(
                val author: List<Author>?,
                @SerializedName("wp:featuredmedia")
                val featured_media: List<Media>?
            )

            data class Author(
                val id: Long,
                val name: String?
            )

            data class Media(
                val media_details: MediaDetails?
            )

            data class MediaDetails(
                val sizes: Sizes?
            )

            data class Sizes(
                val medium: Size?
            )

            data class Size(
                val source_url: String?
            )
        }

        object Course {
            /** A course list entry; its course is klcapi's CourseDetailData. */
            open class Courses(
                val data: WPLMSCourse.Course.Data.CourseDetailData
            )

            /** A featured entry has the same shape as a list entry. */
            class Featured(data: WPLMSCourse.Course.Data.CourseDetailData) : Courses(data)

            /** One entry of the course detail answer; its data is klcapi's Course.Data. */
            data class CourseDetail(
                val data: WPLMSCourse.Course.Data
            ) {
                data class Reviews(
                    val title: String?,
                    val content: String,
                    val rating: Double,
                    val member: Member
                ) {
                    data class Member(
                        val name: String,
                        val avatar: String?
                    )
                }
            }

            /** A unit or quiz of a course; its meta is klcapi's CourseItem._meta. */
            data class CourseItem(
                val content: String,
                val meta: WPLMSUser.CourseItem._meta
            ) {
                data class QuizItem(
                    val content: String?,
                    val options: List<String>?
                )
            }
        }

        object UserSignin {
            /** The LMS sign-in answer; token and user are klcapi's Signin types. */
            data class Result(
                val status: Boolean,
                val message: String?,
                val token: WPLMSUser.User.Signin.Token?,
                val user: WPLMSUser.User.Signin.UserData
            )
        }

        object BriretecData {
            data class BasicInfo(
                val nama: String,
                val NIP18: String?
            )
        }

        /** For LMS fields that hold a list or `false`: `false` reads as null. */
        class FalseAsNull : JsonDeserializer<Any?> {
            override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): Any? {
                if (json.isJsonPrimitive && json.asJsonPrimitive.isBoolean) return null
                return context.deserialize<Any?>(json, typeOfT)
            }
        }

        /** For a number that may come as text: a whole number reads as Int, a fraction as Double, text stays text. */
        class NumberOrText : JsonDeserializer<Any?> {
            override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): Any? {
                if (json.isJsonPrimitive && json.asJsonPrimitive.isNumber) {
                    val number = json.asDouble
                    return if (number % 1.0 == 0.0 && Math.abs(number) <= Int.MAX_VALUE) number.toInt() else number
                }
                return context.deserialize<Any?>(json, Any::class.java)
            }
        }
    }

    object OAuth {
        data class AccessToken(
            val access_token: String
        )

        /** On the sign-on address (BriretecId.BRIRETEC_ID_URL). */
        interface OauthClient {
            @FormUrlEncoded
            @POST("oauth/token")
            fun getNewAccessToken(@Field("code") code: String,
                                  @Field("client_id") clientId: String,
                                  @Field("client_secret") clientSecret: String,
                                  @Field("redirect_uri") redirectUri: String,
                                  @Field("grant_type") grantType: String): Call<AccessToken>

            @GET("api/user")
            fun getPegawaiBriretecBasicInfo(): Call<Model.BriretecData.BasicInfo>
        }

        /** The values klcapi/ServiceGenerator.kt's re-login sends. */
        object Wplms {
            const val CLIENT_ID = "YOUR_CLIENT_ID"
            const val CLIENT_STATE = "3GbjBERK"
        }

        object BriretecId {
            /** The sign-on service; the property klc.ssourl points it elsewhere for runs and tests. */
            val BRIRETEC_ID_URL: String
                get() = System.getProperty("klc.ssourl", "https://account.acme.example")

            /** Its authorisation page, which redirects to https://learning.acme.example/?code=... */
            val briretecIdCodeURL: String
                get() = "$BRIRETEC_ID_URL/oauth/authorize?response_type=code&client_id=${Wplms.CLIENT_ID}&redirect_uri=https://learning.acme.example/"
        }
    }

    object Interfaces {
        interface ChooseItemClickListener {
            fun onItemClick(v: View, position: Int)
        }

        interface TouchFloorListener {
            fun onTouchFloorListener(position: Int)
        }
    }
}
