package com.fennotra.news.model

/**
 * Activity settings by activity slug (e.g. "wordmatch"). The server's keys are camelCase, so no
 * SerializedName is needed. Keys missing from a level come from its "defaults" level.
 */
class ActivityConfigResponse : HashMap<String, ActivityConfigResponse.ActivityConfig>() {

    data class ActivityConfig(
        val disabledPanes: List<String>? = null,
        val difficultyLevels: DifficultyLevels? = null
    )

    data class DifficultyLevels(
        val defaults: DifficultyLevel? = null,
        val easy: DifficultyLevel? = null,
        val medium: DifficultyLevel? = null,
        val hard: DifficultyLevel? = null,
        val diagnostic: DifficultyLevel? = null,
        val vpa: DifficultyLevel? = null
    )

    /**
     * Only the numeric settings the games read; null means "not set at this level".
     */
    data class DifficultyLevel(
        val secondsPerRound: Int? = null,
        val distractorCount: Int? = null,
        val maxPointsPerRound: Int? = null,
        val minPointsPerRound: Int? = null,
        val scoringRoundFactor: Int? = null,
        val stringsToShow: Int? = null,
        val strikes: Int? = null
    )
}
