package com.velderen.ganteng.klcapi.models

object WPLMSCourse {

    data class Course(
        val data: Data
    ) {
        data class Data(
            val course: CourseDetailData,
            val description: String?,
            val curriculum: List<Curriculum>
        ) {
            /**
             * price and price_html are typed Any?, so callers must check the runtime type before
             * use. The counts, rating and image may be null.
             */
            data class CourseDetailData(
                val id: Int,
                val name: String,
                val date_created: Int,
                val status: String,
                val price: Any?,
                val price_html: Any?,
                val total_students: Int?,
                val average_rating: Int?,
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
            )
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
