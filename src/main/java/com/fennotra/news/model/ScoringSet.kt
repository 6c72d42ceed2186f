package com.fennotra.news.model

/**
 * Timing and scoring of one Word Pop round. scoringRoundFactor must not be 0: scores are rounded
 * down to a multiple of it.
 */
data class ScoringSet(
    val secondsPerRound: Int = 10,
    val distractorCount: Int = 3,
    val maxPointsPerRound: Int = 100,
    val minPointsPerRound: Int = 10,
    val scoringRoundFactor: Int = 5
)
