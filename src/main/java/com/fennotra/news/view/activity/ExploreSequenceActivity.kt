package com.fennotra.news.view.activity

/**
 * A lesson opened from Explore (extras "goal", "lesson", "lessonOffset", "explore"); it plays like
 * any lesson and names its context Explore for analytics.
 */
class ExploreSequenceActivity : ActivitySequenceActivity() {

    override val contextName: String
        get() = "Explore"
}
