package com.fennotra.news.model

/**
 * RxBus event: a lesson row of the explore list was tapped; resId is the lesson id.
 */
data class ExploreItemClicked(val resId: String)
