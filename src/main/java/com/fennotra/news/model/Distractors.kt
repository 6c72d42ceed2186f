package com.fennotra.news.model

import java.io.Serializable

/**
 * Alternative words for a vocabulary string.
 */
data class Distractors(
    val synonym: List<Synonym> = emptyList()
) : Serializable
