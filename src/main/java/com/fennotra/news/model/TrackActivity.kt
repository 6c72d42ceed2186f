/*
 * Answer counts of one track lesson activity, read from snake_case JSON keys.
 */
package com.fennotra.news.model

import com.google.gson.annotations.SerializedName

data class TrackActivity(
    @SerializedName("total_answers") val totalAnswers: Int = 0,
    @SerializedName("correct_answers") val correctAnswers: Int = 0
)
