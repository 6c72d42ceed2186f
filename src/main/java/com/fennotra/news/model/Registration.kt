package com.fennotra.news.model

import com.google.gson.annotations.SerializedName

/**
 * Body of the login call: the user's preferences, the API token and what to show next.
 */
data class Registration(
    val prefs: Preferences = Preferences(),
    val token: String = "",
    @SerializedName("needs_analysis") val needsAnalysis: NeedsAnalysis? = null,
    val fue: Fue? = null
)
