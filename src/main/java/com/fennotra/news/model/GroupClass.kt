package com.fennotra.news.model

import com.google.gson.annotations.SerializedName

/**
 * A scheduled group class. startTime is "yyyy-MM-dd'T'HH:mm:ssZ", duration is in minutes.
 */
data class GroupClass(
    val id: Int = 0,
    val title: String? = null,
    val description: String? = null,
    val teacher: String? = null,
    @SerializedName("start_time") val startTime: String? = null,
    val duration: Int = 0,
    @SerializedName("seats_left") val seatsLeft: Int = 0,
    val level: String? = null
)
