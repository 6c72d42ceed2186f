package com.fennotra.news.model

import com.google.gson.annotations.SerializedName

/**
 * 0 in privateToOrganizationId means the goal is public.
 */
data class Goal(
    val id: String = "",
    val name: String? = null,
    @SerializedName("private_to_organization_id") val privateToOrganizationId: Int = 0
)
