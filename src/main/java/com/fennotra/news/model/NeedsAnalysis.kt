package com.fennotra.news.model

import com.google.gson.annotations.SerializedName

/**
 * id holds the needs analysis ids; the first one is the one to take.
 */
data class NeedsAnalysis(
    @SerializedName("is_na_enabled") val isNAEnabled: Boolean = false,
    val id: List<Int>? = null
)
