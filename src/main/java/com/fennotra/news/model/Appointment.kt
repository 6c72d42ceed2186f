package com.fennotra.news.model

import java.io.Serializable

/**
 * A booked tutoring session. time is the local start "yyyy-MM-dd'T'HH:mm:ss", duration is in
 * minutes and focus is a focus slug.
 */
data class Appointment(
    val id: Int = 0,
    val status: String = "",
    val time: String = "",
    val duration: Int = 0,
    val topics: String? = null,
    val tutor: Tutor? = null,
    val focus: String? = null
) : Serializable
