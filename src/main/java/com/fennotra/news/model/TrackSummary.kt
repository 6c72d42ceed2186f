/*
 * A track's id, name and completion percentage, read from the percent_complete JSON key.
 */
package com.fennotra.news.model

import com.google.gson.annotations.SerializedName

data class TrackSummary(
    val id: String = "",
    val name: String? = null,
    @SerializedName("percent_complete") val percentComplete: Int = 0
)
