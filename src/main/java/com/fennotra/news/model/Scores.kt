package com.fennotra.news.model

import com.google.gson.annotations.SerializedName

/**
 * Score per skill, keyed by lowercase skill name: total, reading, writing, listening, speaking,
 * vocabulary, grammar.
 */
data class Scores(
    @SerializedName("scores") val scoresMap: HashMap<String, Long> = HashMap()
)
