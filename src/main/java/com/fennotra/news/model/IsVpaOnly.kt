/*
 * Body of the VPA-only check. A missing key leaves the value false.
 */
package com.fennotra.news.model

import com.google.gson.annotations.SerializedName

data class IsVpaOnly(
    @SerializedName("is_vpa_only") val isVpaOnly: Boolean = false
)
