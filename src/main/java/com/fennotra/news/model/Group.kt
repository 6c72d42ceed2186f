package com.fennotra.news.model

import com.google.gson.annotations.SerializedName

/**
 * A feature group of the user (Preferences.groups). UserInfo keeps its own nested Group.
 */
data class Group(
    val id: Int = 0,
    val name: String? = null,
    @SerializedName("cobranding") private val cobranding: Cobranding? = null
) {
    /**
     * A group without cobranding gives the blank Cobranding(), which means "not cobranded".
     */
    fun getCobranding(): Cobranding = cobranding ?: Cobranding()
}
