/*
 * Gson payload for the seconds spent on an activity, with the name and platform defaulting to
 * word_bank and android.
 */
package com.fennotra.news.model

import com.google.gson.annotations.SerializedName

data class TimeOnTaskObject (
        @SerializedName("time_spent_in_seconds")
        val timeSpentInSeconds: Int,
        @SerializedName("verbose_name")
        val verboseName: String = "word_bank",
        @SerializedName("platform_source")
        val platform_source: String = "android"
)
