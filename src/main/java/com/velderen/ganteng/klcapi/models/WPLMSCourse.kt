package com.velderen.ganteng.klcapi.models

import com.google.gson.annotations.JsonAdapter
import com.velderen.ganteng.Velderen

object WPLMSCourse {

    data class Course(
        val data: Data
    ) {
        data class Data(
            val course: CourseDetailData,
            val description: String?,
            val reviews: List<Velderen.Model.Course.CourseDetail.Reviews>?,
            val curriculum: List<Curriculum>
        ) {
            /**
             * price, price_html and average_rating are typed Any?, so callers must check the runtime
             * type before use. The rating count and image may be null.
             */
            data class CourseDetailData(
                val id: Int,
                val name: String,
                val date_created: Int,
                val status: String,
                val price: Any?,
                val price_html: Any?,
                val total_students: Int,
                // a whole number reads as Int, a fraction as Double; the LMS may send it as text
                @field:JsonAdapter(Velderen.Model.NumberOrText::class)
                val average_rating: Any?,
                val featured_image: String?,
                val rating_count: Int?,
                val instructor: Instructor
            ) {
                data class Instructor(
                    val id: Int,
                    val name: String,
                    val avatar: String

                )
            }

            /**
             * Only key, id and title are required. Type and duration may be null.
             */
            data class Curriculum(
                val key: Int,
                val id: Int,
                val type: String?,
                val title: String,
                val duration: Int?
            ) : java.io.Serializable
        }

        /**
         * Subscribe holds no course fields, only a status flag paired with a message.
         */
        data class Subscribe(
            val status: Boolean,
            val message: String
        )
    }

}
