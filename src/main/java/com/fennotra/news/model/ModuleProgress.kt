/*
 * Completion state of one needs-analysis module. It is Serializable so that the whole progress
 * list can be serialized.
 */
package com.fennotra.news.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class ModuleProgress(
    @SerializedName("is_complete") val isComplete: Boolean = false,
    val module: Module = Module()
) : Serializable {

    data class Module(val id: Int = 0) : Serializable
}
