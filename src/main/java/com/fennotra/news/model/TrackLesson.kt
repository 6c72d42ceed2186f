package com.fennotra.news.model

/**
 * activities is null or empty for a lesson not started yet.
 */
data class TrackLesson(
    val activities: List<TrackActivity>? = null
)
