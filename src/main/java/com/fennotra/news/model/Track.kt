package com.fennotra.news.model

/**
 * An active goal track with its lessons in course order.
 */
data class Track(
    val id: String = "",
    val name: String? = null,
    val lessons: List<TrackLesson> = emptyList()
)
