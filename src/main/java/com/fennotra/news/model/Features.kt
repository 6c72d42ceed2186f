package com.fennotra.news.model

/**
 * Feature flags of the account by name; a missing name means off.
 */
data class Features(
    val features: Map<String, Boolean> = emptyMap()
)
