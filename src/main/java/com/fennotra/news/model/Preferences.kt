package com.fennotra.news.model

import com.google.gson.annotations.SerializedName

/**
 * The signed-in user's account settings. Every field has a default, so Preferences() is the blank
 * "not registered" value that stored preferences are compared with.
 */
data class Preferences(
    @SerializedName("user_id") val userId: Int = 0,
    val email: String? = null,
    @SerializedName("proficiency_level") val proficiencyLevel: String? = null,
    // Language codes by role, e.g. "native" -> "es".
    val lang: Map<String, String> = emptyMap(),
    val groups: List<Group> = emptyList(),
    @SerializedName("disabled_features") val disabledFeatures: List<String> = emptyList(),
    // Expiration dates are "yyyy-MM-dd"; null means none.
    @SerializedName("premium_expiration") val premiumExpiration: String? = null,
    @SerializedName("premium_trial_expiration") val premiumTrialExpiration: String? = null,
    @SerializedName("trial_expiration") val trialExpiration: String? = null
)
