/*
 * Body of api/vpa/required. An absent must_take_vpa key gives false.
 */
package com.fennotra.news.model

import com.google.gson.annotations.SerializedName

data class MustTakeVpa(
    @SerializedName("must_take_vpa") val mustTakeVpa: Boolean = false
)
