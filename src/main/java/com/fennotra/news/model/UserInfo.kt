/*
 * Holds the user profile as Gson reads it from JSON, with nested types for scale levels, the
 * organization and the group. Each property takes its value from the JSON key named in its
 * SerializedName, or from its own name when it has none. Gson fills fields by reflection rather
 * than through the Kotlin constructor, so a missing key leaves even a non-nullable property null
 * or zero instead of throwing.
 */
package com.fennotra.news.model

import com.google.gson.annotations.SerializedName

/**
 * The fields typed Any? take whatever JSON value arrives: a string stays a String, a number
 * becomes a Double, an object becomes a map, and null stays null. Callers must therefore check the
 * runtime type before using them. For example, "country_code": 7 reads back as 7.0.
 */
data class UserInfo(
    @SerializedName("accept_terms_and_conditions") val acceptTermsAndConditions: Boolean,
    @SerializedName("active_units") val activeUnits: List<ActiveUnit>,
    @SerializedName("country_code") val countryCode: Any?,
    @SerializedName("days_till_next_assessment") val daysTillNextAssessment: Int,
    val email: String,
    @SerializedName("external_user_id") val externalUserId: Any?,
    @SerializedName("first_name") val firstName: String,
    @SerializedName("google_auth") val googleAuth: Boolean,
    val group: Group?,
    @SerializedName("has_needs_analysis_profile_enabled") val hasNeedsAnalysisProfileEnabled: Boolean,
    @SerializedName("has_password_update_enabled") val hasPasswordUpdateEnabled: Boolean,
    @SerializedName("has_voxy_auth_enabled") val hasVoxyAuthEnabled: Boolean,
    @SerializedName("has_vpa_enabled") val hasVpaEnabled: Boolean,
    val id: Int,
    @SerializedName("is_active") val isActive: Boolean,
    val language: String,
    @SerializedName("last_login") val lastLogin: String,
    @SerializedName("last_name") val lastName: String,
    @SerializedName("level_id") val levelId: Int,
    @SerializedName("level_name") val levelName: String,
    @SerializedName("localization_is_disabled") val localizationIsDisabled: Boolean,
    @SerializedName("membership_end_date") val membershipEndDate: String,
    @SerializedName("membership_start_date") val membershipStartDate: String?,
    @SerializedName("must_set_password") val mustSetPassword: Boolean,
    @SerializedName("must_take_fue") val mustTakeFue: Boolean,
    @SerializedName("must_take_needs_analysis") val mustTakeNeedsAnalysis: Boolean,
    @SerializedName("native_language") val nativeLanguage: String,
    @SerializedName("needs_analysis_progress_id") val needsAnalysisProgressId: Any?,
    val organization: Organization?,
    @SerializedName("partner_user_expiration_date") val partnerUserExpirationDate: Any?,
    @SerializedName("phone_number") val phoneNumber: String,
    val quantum: Double,
    @SerializedName("scale_levels") val scaleLevels: List<ScaleLevel>,
    val timezone: String,
    @SerializedName("translate_to_my_native_language") val translateToMyNativeLanguage: Boolean,
    @SerializedName("tutoring_credits_available") val tutoringCreditsAvailable: Int,
    @SerializedName("vpa_status") val vpaStatus: String
) {
    // Gson builds one of these for each element of the scale_levels array. start_value and
    // end_value are read as Double, so an integer such as 3 arrives as 3.0, while offset and scale
    // must be whole numbers.
    data class ScaleLevel(
        val description: String,
        @SerializedName("end_value") val endValue: Double,
        val id: Int,
        val name: String,
        val offset: Int,
        val scale: Int,
        @SerializedName("short_description") val shortDescription: String,
        @SerializedName("start_value") val startValue: Double
    )

    // Read from the "organization" object. The parent property is nullable, so an absent or null
    // object gives null.
    data class Organization(
        @SerializedName("custom_favico_url") val customFavicoUrl: String,
        @SerializedName("custom_live_chat_id") val customLiveChatId: String,
        @SerializedName("custom_support_url") val customSupportUrl: String,
        val id: Int,
        @SerializedName("image_url") val imageUrl: String,
        @SerializedName("is_whitelabeled") val isWhitelabeled: Boolean,
        @SerializedName("membership_purchase_url") val membershipPurchaseUrl: Any?,
        @SerializedName("needs_analysis_welcome_message") val needsAnalysisWelcomeMessage: String,
        @SerializedName("powered_by_voxy_url") val poweredByVoxyUrl: String,
        @SerializedName("terms_and_conditions_url") val termsAndConditionsUrl: String,
        @SerializedName("theme_id") val themeId: Int
    )

    // Uses the same JSON key names as Organization for image_url, membership_purchase_url and
    // needs_analysis_welcome_message.
    data class Group(
        val id: Int,
        @SerializedName("image_url") val imageUrl: String,
        @SerializedName("membership_purchase_url") val membershipPurchaseUrl: Any?,
        val name: String,
        @SerializedName("needs_analysis_welcome_message") val needsAnalysisWelcomeMessage: String
    )
}
