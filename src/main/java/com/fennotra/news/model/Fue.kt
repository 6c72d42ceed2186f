package com.fennotra.news.model

/**
 * The first-use experience the server asks the user to go through after sign-in.
 */
data class Fue(
    val id: Int = 0,
    val steps: List<String> = emptyList()
)
