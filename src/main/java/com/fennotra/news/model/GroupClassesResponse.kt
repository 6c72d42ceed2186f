package com.fennotra.news.model

/**
 * One page of the group classes call.
 */
data class GroupClassesResponse(
    val results: List<GroupClass>? = null
)
