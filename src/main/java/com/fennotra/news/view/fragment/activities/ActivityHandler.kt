package com.fennotra.news.view.fragment.activities

import com.fennotra.news.mixin.Vars
import com.fennotra.news.model.ActivityCompleteInfo
import com.fennotra.news.model.VoxyString

/**
 * Implemented by the activity that hosts a learning-activity fragment; the fragment reports to it.
 */
interface ActivityHandler {

    /**
     * Analytics suffix naming the lesson's context; fragments append it to their own name.
     */
    fun getGAName(): String

    /**
     * Called once the learning activity is done, with the strings answered right and wrong and
     * the score reached out of the maximum.
     */
    fun finishCurrentActivity(correct: ArrayList<VoxyString>?,
                              incorrect: ArrayList<VoxyString>?,
                              type: Vars.EActivityType,
                              info: ActivityCompleteInfo)
}
