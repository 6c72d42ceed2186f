package com.fennotra.news.model

/**
 * RxBus events of the catalog.
 */
object CatalogEvent {
    /** Show the explore tab of slug: "video", "conversation", "image" or "article". */
    data class SwipeRealMedia(val slug: String)

    /** Open the lesson with this id. */
    data class OpenLesson(val id: String)
}
