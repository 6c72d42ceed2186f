/*
 * Gson model of one unit's progress for a user, with lesson and achievement-test counts and
 * percentages mapped from the snake_case JSON names. Implementing Serializable lets an instance be
 * put in a Bundle or Intent extra.
 */
package com.fennotra.news.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class UnitProgresses(
        @SerializedName("achievement_tests_count")
        val achievementTestsCount: Int,
        val active: Boolean,
        @SerializedName("completed_achievement_tests_count")
        val completedAchievementTestsCount: Int,
        @SerializedName("completed_lessons_count")
        val completedLessonsCount: Int,
        val id: Any?,
        @SerializedName("lessons_count")
        val lessonsCount: Int,
        @SerializedName("lessons_percent_complete")
        val lessonsPercentComplete: Int,
        @SerializedName("percent_complete")
        val percentComplete: Int,
        val status: String,
        @SerializedName("track_id")
        val trackId: String,
        @SerializedName("unit_id")
        val unitId: Int,
        val url: String,
        val user: Int
) : Serializable
