/*
 * Creates Retrofit service proxies for the WordPress and WPLMS REST routes under one base URL,
 * each time on a fresh OkHttpClient with a 10 second connect and 30 second read timeout.
 * serviceWplms is the authenticated path: with a token it adds JSON and Authorization headers to
 * every request. On an auth challenge it signs in through the unauthenticated serviceWplmsLogin
 * client, stores the new token via Velderen.Prefs and retries. responseCount stops that loop after
 * one retry.
 */
package com.velderen.ganteng.klcapi

import android.content.Context
import retrofit2.converter.scalars.ScalarsConverterFactory
import com.velderen.ganteng.Velderen
import com.velderen.ganteng.klcapi.client.WPLMSApiClient
import okhttp3.OkHttpClient
import okhttp3.Response
import org.json.JSONObject
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.io.IOException
import java.util.concurrent.TimeUnit

object ServiceGenerator {

    /**
     * Read once at first use; the klc.baseurl system property overrides the default.
     */
    val WPLMS_BASEURL: String = System.getProperty("klc.baseurl", "https://klc.briretec.go.id")

    fun <S> serviceWordpress(serviceClass: Class<S>): S {
        val httpClient = OkHttpClient.Builder()

        httpClient.connectTimeout(10, TimeUnit.SECONDS)
        httpClient.readTimeout(30, TimeUnit.SECONDS)

        val retrofit = Retrofit.Builder()
                .baseUrl("$WPLMS_BASEURL/wp-json/wp/v2/")
                .addConverterFactory(GsonConverterFactory.create())
                .client(httpClient.build())
                .build()

        return retrofit.create(serviceClass)
    }

    fun <S> serviceWplms(serviceClass: Class<S>, context: Context?, accessToken: String?, userId: String? = "", fbId: String? = ""): S {
        val httpClient = OkHttpClient.Builder()

        httpClient.connectTimeout(10, TimeUnit.SECONDS)
        httpClient.readTimeout(30, TimeUnit.SECONDS)

        // Retrofit tries converter factories in the order added, so ScalarsConverterFactory.create() gets first pick and
        // Gson takes what it declines.
        val retrofit = Retrofit.Builder()
                .baseUrl("$WPLMS_BASEURL/wp-json/wplms/v1/")
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())

        // With a null token the client gets neither headers nor authenticator, so requests go out
        // unauthenticated.
        if (accessToken != null) {

            httpClient.addInterceptor { chain ->
                val original = chain!!.request()
                // The token is sent as the whole Authorization value, with no scheme prefix;
                // method and body are copied unchanged.
                val request = original.newBuilder()
                        .header("Accept", "application/json")
                        .header("Content-type", "application/json")
                        .header("Authorization", accessToken)
                        .method(original.method(), original.body())
                        .build()
                chain.proceed(request)
            }
            // On an auth challenge, sign in again once and retry with the new token
            httpClient.authenticator { route, response ->
                if (responseCount(response) >= 2) {
                    null
                } else {
                    // The login client has no authenticator, so a failing sign-in cannot trigger
                    // another re-login.
                    val loginService = serviceWplmsLogin(WPLMSApiClient.User.Login::class.java)
                    val valuesLogin = JSONObject()
                    // The defaults make these empty strings, but an explicit null passed by a
                    // caller throws here.
                    valuesLogin.put("fbid", fbId!!)
                    valuesLogin.put("username", userId!!)
                    valuesLogin.put("client_id", Velderen.OAuth.Wplms.CLIENT_ID)
                    valuesLogin.put("state", Velderen.OAuth.Wplms.CLIENT_STATE)
                    val paramLogin = valuesLogin.toString()
                    val call = loginService.userSignIn(paramLogin)
                    try {
                        val res = call.execute()
                        if (res.code() == 200) {
                            val responseJSON = res.body()!!
                            if (responseJSON.status) {
                                val dataResponse = responseJSON.token!!
                                val newAccessToken = dataResponse.access_token
                                // Saving the token lets services built later pick it up; context
                                // must be non-null once this point is reached.
                                Velderen.Prefs.setNewAccessToken(context!!, newAccessToken)
                                response!!.request().newBuilder()
                                        .header("Authorization", newAccessToken)
                                        .build()
                            } else null
                        } else null
                    } catch (e: IOException) {
                        // A network failure during sign-in ends the retry, leaving the original
                        // 401 as the result.
                        null
                    }
                }
            }
        }
        retrofit.client(httpClient.build())
        val builder = retrofit.build()
        return builder.create(serviceClass)
    }

    fun <S> serviceWplmsLogin(serviceClass: Class<S>): S {
        val httpClient = OkHttpClient.Builder()

        httpClient.connectTimeout(10, TimeUnit.SECONDS)
        httpClient.readTimeout(30, TimeUnit.SECONDS)

        val retrofit = Retrofit.Builder()
                .baseUrl("$WPLMS_BASEURL/wp-json/wplms/v1/")
                .addConverterFactory(GsonConverterFactory.create())
                .client(httpClient.build())
                .build()

        return retrofit.create(serviceClass)
    }

    // Counts this response and the earlier ones in its retry chain
    internal fun responseCount(response: Response?): Int {
        var current = response
        var result = 1
        // Walks the priorResponse links one by one; a null response throws here.
        while (current!!.priorResponse() != null) {
            current = current.priorResponse()
            result++
        }
        return result
    }
}
