package com.fennotra.news.model

/**
 * A practice lesson. type is the resource slug (e.g. "ArticleResource"); strings are its
 * vocabulary words, present once the lesson itself has been fetched.
 */
data class Lesson(
    val id: String = "",
    val title: String = "",
    val type: String = "",
    val category: String? = null,
    val strings: List<VoxyString>? = null
)
