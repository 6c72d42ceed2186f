package com.fennotra.news.model

/**
 * Bus events about tracks.
 */
object TrackEvent {
    /** The track summary should be fetched again. */
    class ReloadTrackSummaryEvent
}
