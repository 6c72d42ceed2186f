/*
 * One synonym's text, possibly null, in a Serializable data class.
 */
package com.fennotra.news.model

import java.io.Serializable

data class Synonym(
    val text: String? = null
) : Serializable
