package com.fennotra.news.view.fragment

import com.fennotra.news.mixin.Vars

/**
 * The explore categories; stringValue is the slug the explore list is asked for.
 */
enum class EExploreCategory(val stringValue: String) {
    ALL_LESSONS(Vars.EXPLORE_TYPE_SLUG_ALL_LESSONS),
    DOWNLOADED(Vars.EXPLORE_TYPE_SLUG_DOWNLOADED),
    POPULAR(Vars.EXPLORE_TYPE_SLUG_POPULAR),
    READ(Vars.EXPLORE_TYPE_SLUG_READ),
    IMAGES(Vars.EXPLORE_TYPE_SLUG_IMAGES),
    CONVERSE(Vars.EXPLORE_TYPE_SLUG_CONVERSE),
    VIDEOS(Vars.EXPLORE_TYPE_SLUG_VIDEO)
}
