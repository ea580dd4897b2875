/*
 * The klcapi LMS client interfaces: the re-login and the user's courses. Paths are on
 * `<site>/wp-json/wplms/v1/` (klcapi/ServiceGenerator.kt).
 */
package com.velderen.ganteng.klcapi.client

import com.velderen.ganteng.klcapi.models.WPLMSUser
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST

interface WPLMSApiClient {

    interface User {

        interface Login {
            /**
             * body is the JSON text {"fbid","username","client_id","state"}. Built by
             * serviceWplmsLogin (Gson only), it travels as a JSON string literal.
             */
            @POST("user/signin")
            fun userSignIn(@Body body: String): Call<WPLMSUser.User.Signin>
        }

        interface Profile {

            /** Both need the token (klcapi serviceWplms). */
            interface Course {
                @GET("user/profile/course")
                fun getUserCourse(): Call<List<WPLMSUser.User.Profile.Course>>

                @GET("user/course")
                fun getUserCourseSubscibed(): Call<List<WPLMSUser.CourseSubscribed>>
            }
        }
    }
}
