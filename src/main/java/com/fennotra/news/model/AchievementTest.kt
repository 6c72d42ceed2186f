package com.fennotra.news.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * A finished achievement test: whether each question (by id) was answered right. The map must be
 * serializable at run time (HashMap, LinkedHashMap, mapOf).
 */
data class AchievementTest(
    @SerializedName("goal_id") val goalId: String = "",
    val answers: Map<String, Boolean> = emptyMap()
) : Serializable
