/*
 * Gson-mapped unit record, Serializable so it can be passed whole, with snake_case JSON keys
 * mapped through SerializedName. The status checks and isActive all read only the first unit
 * progress, comparing its status with private string constants.
 */
package com.fennotra.news.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class ActiveUnit(
    @SerializedName("achievement_tests_count") val achievementTestsCount: Int,
    @SerializedName("background_image") val backgroundImage: String,
    val description: String,
    @SerializedName("display_name")val displayName: String,
    val id: Int,
    val image: String,
    @SerializedName("lessons_count")val lessonsCount: Int,
    val name: String,
    val objectives: List<Any>,
    val ordering: Int,
    val organization: Any?,
    @SerializedName("thumbnail_image")val thumbnailImage: String,
    val type: String,
    @SerializedName("unit_progresses") val unitProgresses: List<UnitProgresses>
) : Serializable {

    /**
     * Both unavailable and unavailable_by_sequence count; an empty unitProgresses throws
     * IndexOutOfBoundsException here and in the other checks.
     */
    fun isUnavailable(): Boolean {
        return UNAVAILABLE == unitProgresses[0].status || UNAVAILABLE_BY_SEQUENCE == unitProgresses[0].status
    }

    fun isStarted(): Boolean {
        return STARTED == unitProgresses[0].status
    }

    fun isComplete(): Boolean {
        return COMPLETE == unitProgresses[0].status
    }

    /**
     * Read from the first progress's active flag rather than its status, so it is independent of
     * isStarted and isComplete.
     */
    val isActive: Boolean
        get() = unitProgresses[0].active

    companion object {

        const val STATUS_COMPLETE_IMAGE = "https://crud-assets.s3.amazonaws.com/unit-icons/green_check/full_color.png"

        private const val NOT_STARTED = "not_started"
        private const val STARTED = "started"
        private const val UNAVAILABLE = "unavailable"
        private const val UNAVAILABLE_BY_SEQUENCE = "unavailable_by_sequence"
        private const val COMPLETE = "complete"
    }
}
