package com.fennotra.news.model

/**
 * Result of a finished learning activity, handed to the host.
 */
data class ActivityCompleteInfo(
    val totalScore: Int,
    val maxScore: Int
)
