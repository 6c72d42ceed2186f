package com.fennotra.news.model

import com.google.gson.annotations.SerializedName

/**
 * lastModified is "yyyy-MM-dd".
 */
data class SkillProgress(
    @SerializedName("activities_completed") val activitiesCompleted: Int = 0,
    @SerializedName("last_modified") val lastModified: String = "",
    @SerializedName("correct_answers") val correctAnswers: Int = 0,
    @SerializedName("total_answers") val totalAnswers: Int = 0
)
