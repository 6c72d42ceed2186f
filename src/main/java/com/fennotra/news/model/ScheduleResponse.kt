package com.fennotra.news.model

/**
 * Body of the booking call; prefs carries the updated credits when sent.
 */
data class ScheduleResponse(
    val prefs: Preferences? = null
)
