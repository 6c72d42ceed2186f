package com.fennotra.news.model

/**
 * Body of the active tracks call.
 */
class TrackListResponse(
    val tracks: Array<Track>? = null
)
