package com.fennotra.news.model

/**
 * Body of the translate call.
 */
data class Translation(
    val translation: String? = null
)
