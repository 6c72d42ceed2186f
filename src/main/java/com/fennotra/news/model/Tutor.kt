package com.fennotra.news.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * A tutor as listed by the availability search and shown in the tutor bio.
 */
data class Tutor(
    @SerializedName("tutor_id") val tutorId: String? = null,
    val name: String? = null,
    val bio: String? = null,
    @SerializedName("image_url") val imageUrl: String? = null,
    val country: String? = null
) : Serializable
