package com.fennotra.news.model

/**
 * The goals available to the user; null until the server has sent them.
 */
data class Goals(
    val goals: List<Goal>? = null
)
