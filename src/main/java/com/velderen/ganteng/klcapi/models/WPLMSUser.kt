/*
 * Nested data classes hold the decoded JSON of an LMS API. They cover a sign-in result with its
 * token and user, subscribed courses with their instructor, a course's unit list with the current
 * unit key, and a single unit's content with its meta. The enclosing objects only group the
 * classes by name and hold no state.
 */
package com.velderen.ganteng.klcapi.models

import com.google.gson.annotations.JsonAdapter
import com.velderen.ganteng.Velderen

object WPLMSUser {

    object User {
        object Profile {
            data class Course(
                val id: Int,
                val name: String,
                val user_progress: String,
                val user_status: String,
                val featured_image: String
            )
        }

        /**
         * A failed sign-in can come without token or user, so both are nullable and callers must
         * check them before use.
         */
        data class Signin(
            val status: Boolean,
            val token: Token?,
            val user: UserData?
        ) {
            data class Token(
                val access_token: String,
                val client_id: String,
                val user_id: String?,
                val expires: String?
            )
            data class UserData(
                val id: Int,
                val name: String?,
                val sub: String?,
                val email: String?,
                val avatar: String?
            )
        }
    }

    /**
     * user_progress is Any here, while Profile.Course types it as String, so this class can take
     * whatever JSON type arrives.
     */
    data class CourseSubscribed(
        val id: Int,
        val name: String,
        val user_progress: Any,
        val user_status: String,
        val featured_image: String,
        val instructor: Instructor
    ) {
        data class Instructor(
            val id: Int,
            val name: String,
            val avatar: String
        )
    }

    data class CourseStatus(
        val current_unit_key: Int,
        val courseitems: List<courseItems>
    ) {
        /**
         * status is nullable, so an item can arrive without one; key is an Int like
         * current_unit_key.
         */
        data class courseItems(
            val key: Int,
            val id: Int,
            val type: String,
            val title: String,
            val duration: Int,
            val content: String,
            val status: Int?
        )
    }

    /**
     * content is nullable, but meta is not, so code reading a unit should expect meta to be
     * present.
     */
    data class CourseItem(
        val content: String?,
        val meta: _meta
    ) {
        /**
         * access is a flag or a number. iframes and video are a list of addresses or false, so
         * callers check for a List first; questions is null when the LMS sends false.
         */
        data class _meta(
            val access: Any?,
            val iframes: Any?,
            val video: Any?,
            @field:JsonAdapter(Velderen.Model.FalseAsNull::class)
            val questions: List<Velderen.Model.Course.CourseItem.QuizItem>?,
            val progress: Int
        )
    }
}
