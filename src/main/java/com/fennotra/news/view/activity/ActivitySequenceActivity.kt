package com.fennotra.news.view.activity

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ExpandableListView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.fennotra.news.AppController
import com.fennotra.news.R
import com.fennotra.news.datalayer.ResourceHelper
import com.fennotra.news.mixin.Vars
import com.fennotra.news.model.ActivityCompleteInfo
import com.fennotra.news.model.Lesson
import com.fennotra.news.model.VoxyString
import com.fennotra.news.view.adapter.StringAdapter
import com.fennotra.news.view.fragment.activities.ActivityHandler
import com.fennotra.news.view.fragment.activities.BubbleGameFragment
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlin.coroutines.CoroutineContext

/**
 * Plays one downloaded lesson (extra "lesson", its id): the lesson's word list, and Word Pop on
 * demand. It hosts the game as its ActivityHandler and runs the word list's translation requests
 * as a CoroutineScope that ends with the screen.
 */
open class ActivitySequenceActivity : AppCompatActivity(), ActivityHandler, CoroutineScope {

    private val job = SupervisorJob()

    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + job

    protected var lessonId: String? = null
    protected var lesson: Lesson? = null

    /**
     * The score of the last finished game, or null before one has finished.
     */
    var lastResult: ActivityCompleteInfo? = null
        private set

    private lateinit var wordPanel: View
    private lateinit var gameContainer: View
    private lateinit var resultText: TextView
    private lateinit var playButton: Button

    /**
     * The context the lesson was opened from, for analytics: the "goal" extra, else the title.
     */
    protected open val contextName: String
        get() = intent.getStringExtra(EXTRA_GOAL) ?: lesson?.title ?: ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sequence)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        val id = intent.getStringExtra(EXTRA_LESSON)
        if (id == null) {
            Toast.makeText(this, R.string.player_lesson_missing, Toast.LENGTH_SHORT).show()
            finish()
            return
        }
        lessonId = id
        lesson = AppController.get().dataHelper.getLesson(id)

        title = lesson?.title
        findViewById<TextView>(R.id.txt_sequence_title).text = lesson?.title

        wordPanel = findViewById(R.id.sequence_word_panel)
        gameContainer = findViewById(R.id.sequence_activity_container)
        resultText = findViewById(R.id.txt_sequence_result)
        playButton = findViewById(R.id.btn_sequence_play)

        val resourceHelper = ResourceHelper(id)
        val list = findViewById<ExpandableListView>(R.id.sequence_string_list)
        list.setAdapter(StringAdapter(this, resourceHelper))

        if (resourceHelper.strings.isNullOrEmpty()) {
            list.visibility = View.GONE
            findViewById<View>(R.id.sequence_string_empty).visibility = View.VISIBLE
            playButton.isEnabled = false
        }
        playButton.setOnClickListener { startWordPop() }

        if (savedInstanceState != null && savedInstanceState.containsKey(KEY_TOTAL)) {
            lastResult = ActivityCompleteInfo(savedInstanceState.getInt(KEY_TOTAL), savedInstanceState.getInt(KEY_MAX))
        }
        showResult()
        // A game fragment restored by the fragment manager is still running.
        showGame(supportFragmentManager.findFragmentByTag(TAG_ACTIVITY) != null)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        lastResult?.let {
            outState.putInt(KEY_TOTAL, it.totalScore)
            outState.putInt(KEY_MAX, it.maxScore)
        }
    }

    override fun onDestroy() {
        // Pending translation requests end with the screen.
        cancel()
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Back during a game leaves the game for the word list.
     */
    override fun onBackPressed() {
        if (supportFragmentManager.findFragmentByTag(TAG_ACTIVITY) != null) {
            endGame()
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Appended to the game's screen name, e.g. "Word Pop - Explore".
     */
    override fun getGAName(): String = " - $contextName"

    /**
     * Keeps the score (also as this screen's result: extras "totalScore", "maxScore",
     * "activityType", "lesson"), ends the game and shows the score over the word list.
     */
    override fun finishCurrentActivity(correct: ArrayList<VoxyString>?,
                                       incorrect: ArrayList<VoxyString>?,
                                       type: Vars.EActivityType,
                                       info: ActivityCompleteInfo) {
        lastResult = info

        val data = Intent()
        data.putExtra(EXTRA_TOTAL_SCORE, info.totalScore)
        data.putExtra(EXTRA_MAX_SCORE, info.maxScore)
        data.putExtra(EXTRA_ACTIVITY_TYPE, type.toString())
        data.putExtra(EXTRA_LESSON, lessonId)
        setResult(RESULT_OK, data)

        endGame()
        showResult()
    }

    private fun startWordPop() {
        val id = lessonId ?: return
        supportFragmentManager.beginTransaction()
                .replace(R.id.sequence_activity_container, BubbleGameFragment.newInstance(id), TAG_ACTIVITY)
                .commit()
        showGame(true)
    }

    private fun endGame() {
        supportFragmentManager.findFragmentByTag(TAG_ACTIVITY)?.let {
            supportFragmentManager.beginTransaction().remove(it).commitAllowingStateLoss()
        }
        showGame(false)
    }

    private fun showGame(show: Boolean) {
        gameContainer.visibility = if (show) View.VISIBLE else View.GONE
        wordPanel.visibility = if (show) View.GONE else View.VISIBLE
    }

    private fun showResult() {
        val result = lastResult ?: return
        resultText.text = getString(R.string.player_result, result.totalScore, result.maxScore)
        resultText.visibility = View.VISIBLE
        playButton.setText(R.string.player_play_again)
    }

    companion object {
        const val EXTRA_LESSON = "lesson"
        const val EXTRA_GOAL = "goal"
        const val EXTRA_TOTAL_SCORE = "totalScore"
        const val EXTRA_MAX_SCORE = "maxScore"
        const val EXTRA_ACTIVITY_TYPE = "activityType"

        private const val TAG_ACTIVITY = "activity"
        private const val KEY_TOTAL = "lastTotalScore"
        private const val KEY_MAX = "lastMaxScore"
    }
}
