package com.fennotra.news.model

/**
 * Body of the explore list call.
 */
data class LessonListResponse(
    val results: List<Lesson>? = null
)
