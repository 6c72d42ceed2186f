package com.fennotra.news.model

import com.google.gson.annotations.SerializedName

/**
 * Partner branding of a group. The blank Cobranding() stands for no cobranding.
 */
data class Cobranding(
    val name: String? = null,
    @SerializedName("logo_url") val logoUrl: String? = null,
    @SerializedName("primary_color") val primaryColor: String? = null
)
