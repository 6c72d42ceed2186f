/*
 * Holds a nullable list of Tutor objects, null until something assigns it.
 */
package com.fennotra.news.model

class FilterResponse {
    var tutors: List<Tutor>? = null
}
