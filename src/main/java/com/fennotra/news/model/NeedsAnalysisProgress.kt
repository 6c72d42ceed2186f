package com.fennotra.news.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Progress through the needs analysis modules, in module order. Serializable so it can travel in
 * an Intent.
 */
data class NeedsAnalysisProgress(
    @SerializedName("module_progresses") val moduleProgresses: List<ModuleProgress>? = null
) : Serializable
