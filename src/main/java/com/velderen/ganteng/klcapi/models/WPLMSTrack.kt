/*
 * Holds site counts of courses, categories and blog posts, plus updates.
 */
package com.velderen.ganteng.klcapi.models

object WPLMSTrack {
    /**
     * updates is typed Any?, so check its runtime type before use.
     */
    data class Track(
        val counter: Int,
        val allcourses: Int,
        val allcoursecategories: Int,
        val blog: Int,
        val updates: Any?
    )
}
