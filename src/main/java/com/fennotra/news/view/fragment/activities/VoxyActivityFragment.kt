package com.fennotra.news.view.fragment.activities

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.fennotra.news.AppController
import com.fennotra.news.datalayer.ResourceHelper
import com.fennotra.news.mixin.Vars
import com.fennotra.news.model.DistractorItem
import com.fennotra.news.model.ScoringSet
import com.fennotra.news.model.VoxyString
import com.fennotra.news.view.fragment.VoxyFragment
import java.util.Random

/**
 * Base of the learning-activity fragments: the lesson's strings (argument "resId"), the round
 * state, the scoring set of the activity type and the distractors of a question.
 */
abstract class VoxyActivityFragment : VoxyFragment() {

    var testStrings: ArrayList<VoxyString> = ArrayList()
    var correctKeys: ArrayList<VoxyString>? = null
    var incorrectKeys: ArrayList<VoxyString>? = null
    var currentString: VoxyString? = null
    var currentStartTime: Long = 0
    var currentQuestion: Int = 0
    var strikes: Int = 0

    private val random = Random()

    /**
     * The stored lesson named by the "resId" argument; null without the argument.
     */
    private val lessonHelper: ResourceHelper? by lazy {
        arguments?.getString("resId")?.let { ResourceHelper(it) }
    }

    /**
     * Read once from the cached activity configuration ("defaults" level of this activity's slug);
     * each missing field falls back to the plain default.
     */
    val difficultyLevel: ScoringSet by lazy { readScoringSet() }

    abstract val activityType: Vars.EActivityType

    open val wordIds: Array<String>
        get() = arrayOf()

    abstract fun getActivityDescription(context: Context): String

    abstract fun getActivityView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View?

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A retained instance keeps its fields; only a new instance restores them by string id.
        if (savedInstanceState != null && testStrings.isEmpty()) {
            restoreRoundState(savedInstanceState)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return getActivityView(inflater, container, savedInstanceState)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        outState.putInt(KEY_QUESTION, currentQuestion)
        outState.putInt(KEY_STRIKES, strikes)
        outState.putLong(KEY_START_TIME, currentStartTime)
        outState.putStringArrayList(KEY_TEST_STRINGS, idsOf(testStrings))
        correctKeys?.let { outState.putStringArrayList(KEY_CORRECT, idsOf(it)) }
        incorrectKeys?.let { outState.putStringArrayList(KEY_INCORRECT, idsOf(it)) }
        currentString?.let { outState.putString(KEY_CURRENT, it.getId()) }
    }

    /**
     * The lesson's strings in lesson order; with testableOnly true those with a text, which are the
     * ones that can be tested.
     */
    fun getStrings(testableOnly: Boolean): ArrayList<VoxyString> {
        val all = lessonHelper?.strings ?: emptyList()
        return if (testableOnly) ArrayList(all.filter { !it.text.isNullOrBlank() }) else ArrayList(all)
    }

    /**
     * Up to distractorCount other strings of the lesson, in random order, each text once and never
     * the text of currentString.
     */
    open fun getDistractors(currentString: VoxyString,
                            testStrings: ArrayList<VoxyString>,
                            resourceHelper: ResourceHelper): List<DistractorItem> {
        val answer = currentString.text
        val seen = HashSet<String>()
        val candidates = ArrayList<VoxyString>()

        for (s in (resourceHelper.strings ?: emptyList()) + testStrings) {
            val text = s.text
            if (text.isNullOrBlank() || text == answer || !seen.add(text)) continue
            candidates.add(s)
        }
        candidates.shuffle(random)

        val items = ArrayList<DistractorItem>()
        for (s in candidates.take(difficultyLevel.distractorCount)) {
            val item = DistractorItem()
            item.setText(s.text)
            item.setAudioUrl(resourceHelper.getAudioUrlForString(s))
            items.add(item)
        }
        return items
    }

    private fun readScoringSet(): ScoringSet {
        val defaults = try {
            AppController.get().cacheManager.activityConfig[activityType.toString()]
                    ?.difficultyLevels?.defaults
        } catch (e: Exception) {
            // No stored or readable configuration: the plain defaults apply.
            null
        }

        fun valid(value: Int?, fallback: Int, min: Int): Int =
                if (value == null || value < min) fallback else value

        return ScoringSet(
                valid(defaults?.secondsPerRound, 10, 1),
                valid(defaults?.distractorCount, 3, 0),
                valid(defaults?.maxPointsPerRound, 100, 0),
                valid(defaults?.minPointsPerRound, 10, 0),
                // A divisor in the score rule, so never 0.
                valid(defaults?.scoringRoundFactor, 5, 1))
    }

    private fun restoreRoundState(state: Bundle) {
        val byId = (lessonHelper?.strings ?: emptyList()).associateBy { it.getId() }

        fun lookup(key: String): ArrayList<VoxyString>? =
                state.getStringArrayList(key)?.mapNotNullTo(ArrayList()) { byId[it] }

        lookup(KEY_TEST_STRINGS)?.let { testStrings = it }
        correctKeys = lookup(KEY_CORRECT)
        incorrectKeys = lookup(KEY_INCORRECT)
        currentString = state.getString(KEY_CURRENT)?.let { byId[it] }
        currentQuestion = state.getInt(KEY_QUESTION)
        strikes = state.getInt(KEY_STRIKES)
        currentStartTime = state.getLong(KEY_START_TIME)
    }

    private fun idsOf(strings: List<VoxyString>): ArrayList<String> = strings.mapTo(ArrayList()) { it.getId() }

    companion object {
        private const val KEY_QUESTION = "va_currentQuestion"
        private const val KEY_STRIKES = "va_strikes"
        private const val KEY_START_TIME = "va_currentStartTime"
        private const val KEY_TEST_STRINGS = "va_testStrings"
        private const val KEY_CORRECT = "va_correctKeys"
        private const val KEY_INCORRECT = "va_incorrectKeys"
        private const val KEY_CURRENT = "va_currentString"
    }
}
