/*
 * Builds the call that fetches the signed-in user's profile courses. It reads the stored access
 * token from private shared preferences and hands it to ServiceGenerator.serviceWplms.
 */
package com.velderen.ganteng.klcapi

import android.content.Context
import android.content.SharedPreferences
import com.velderen.ganteng.Velderen
import com.velderen.ganteng.klcapi.client.WPLMSApiClient
import com.velderen.ganteng.klcapi.models.WPLMSUser
import retrofit2.Call

object Helpers {

    internal object Users {

        private fun sharedPref(context: Context): SharedPreferences {
            return context.getSharedPreferences("id.go.briretec.klc", Context.MODE_PRIVATE)
        }

        fun getUsersProfileCourse(context: Context): Call<List<WPLMSUser.User.Profile.Course>> {

            // A missing token becomes an empty string rather than null, so serviceWplms still adds
            // its auth header and re-login; the username is passed as both userId and fbId.
            val wplmsApiService = ServiceGenerator.serviceWplms(WPLMSApiClient.User.Profile.Course::class.java, context, sharedPref(context).getString("wplms_accesstoken", ""), Velderen.Prefs.getUsername(context), Velderen.Prefs.getUsername(context))
            return wplmsApiService.getUserCourse()
        }
    }
}
