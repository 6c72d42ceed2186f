package com.fennotra.news.model

/**
 * Progress per day, keyed by the day ("yyyy-MM-dd").
 */
data class ProgressResponse(
    val days: Map<String, ProgressDay>? = null
)
