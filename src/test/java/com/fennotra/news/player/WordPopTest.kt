package com.fennotra.news.player

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.fennotra.news.AppController
import com.fennotra.news.R
import com.fennotra.news.json
import com.fennotra.news.model.ActivityConfigResponse
import com.fennotra.news.startMockApi
import com.fennotra.news.view.activity.ActivitySequenceActivity
import com.fennotra.news.view.activity.ExploreSequenceActivity
import com.fennotra.news.view.custom.CountingLabel
import com.fennotra.news.view.custom.bubbles.BubbleView
import com.fennotra.news.view.fragment.activities.BubbleGameFragment
import com.fennotra.news.view.fragment.activities.BubbleGamePostDialog
import com.fennotra.news.waitFor
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class WordPopTest {
    private lateinit var server: MockWebServer
    private lateinit var ctl: ActivityController<ExploreSequenceActivity>
    private val words = listOf("apple", "pear", "plum", "fig")
    private val act get() = ctl.get()
    private val game get() = act.supportFragmentManager.findFragmentByTag("activity") as BubbleGameFragment?
    private val bubbles get() = game!!.view!!.findViewById<ViewGroup>(R.id.floatingContainer).let { c -> (0 until c.childCount).map { c.getChildAt(it) as BubbleView } }
    private val score get() = game!!.view!!.findViewById<CountingLabel>(R.id.countingLabel).getCount()

    @Before fun setUp() {
        server = startMockApi()
        val strings = words.joinToString(",") { """{"id":"s_$it","text":"$it","audio":"/audio/$it.mp3"}""" }
        server.enqueue(json("""{"id":"L1","title":"Fruit","type":"ArticleResource","strings":[$strings]}"""))
        var stored = false
        AppController.get().dataHelper.getPracticeResource("L1").subscribe { _ -> stored = true }
        waitFor { stored }
        // pear's audio loads for 3 s, time to recreate the screen between rounds while nothing animates
        for (w in words) ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(server.url("audio/$w.mp3").toString()), ShadowMediaPlayer.MediaInfo(1000, if (w == "pear") 3000 else 100))
    }

    @After fun tearDown() {
        ShadowChoreographer.setPaused(false)
        server.shutdown()
    }

    /** Runs the main looper's clock in frame steps. */
    private fun idle(ms: Long) = repeat((ms / 16).toInt()) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16)) }

    /** Runs until the next question's [n] bubbles are placed (its audio prepared), then to the round's start 500 ms later. */
    private fun nextRound(n: Int = 4) {
        repeat(300) { if (game?.view == null || bubbles.size != n || bubbles.any { it.alpha == 0f } || bubbles.single { it.isCorrect() }.text != game!!.currentString!!.text) idle(16) }
        idle(512)
    }

    private fun play() {
        ctl = Robolectric.buildActivity(ExploreSequenceActivity::class.java,
            Intent(AppController.get(), ExploreSequenceActivity::class.java).putExtra("lesson", "L1")).setup()
        ShadowChoreographer.setPaused(true)
        act.findViewById<View>(R.id.btn_sequence_play).performClick()
        nextRound()
    }

    /** Taps [wrong] wrong bubbles, waits [ms] of real time (points run on the wall clock), then the answer. */
    private fun round(wrong: Int = 0, ms: Long = 250) {
        bubbles.filter { !it.isCorrect() }.take(wrong).forEach { it.performClick() }
        Thread.sleep(ms)
        bubbles.first { it.isCorrect() }.performClick()
        idle(16)
        if (game!!.currentQuestion < 4) nextRound() else idle(500)
    }

    /** A rotation (while nothing animates); the new window attaches only on a frame, so frames run at once meanwhile. */
    private fun recreate() {
        ctl.pause()
        ShadowChoreographer.setPaused(false)
        idle(32)
        ctl.recreate()
        ShadowChoreographer.setPaused(true)
    }

    private fun post() = act.supportFragmentManager.findFragmentByTag("dialog")?.view

    private fun rows() = post()!!.findViewById<LinearLayout>(R.id.post_answers).let { l -> (0 until l.childCount).map { l.getChildAt(it) } }
        .map { it.findViewById<TextView>(R.id.txt_post_word).text.toString() to it.findViewById<TextView>(R.id.txt_post_points).text.toString() }

    // Audio, then bubbles of distractors plus the answer, per string; the post dialog; Next hands the score on.
    @Test fun wordPopPlaysTheLessonAndHandsTheScoreOn() {
        play()
        assertEquals("Word Pop - Explore", game!!.fragmentName)
        for (w in words) {
            assertEquals(DataSource.toDataSource(server.url("audio/$w.mp3").toString()), shadowOf(game!!.mMediaPlayer).dataSource)
            assertEquals(words.toSet(), bubbles.map { it.text.toString() }.toSet())
            assertEquals(w, bubbles.single { it.isCorrect() }.text.toString())
            round()
        }
        assertEquals(words, rows().map { it.first })
        val total = rows().sumOf { it.second.removeSuffix(" pts").toInt() }
        post()!!.findViewById<View>(R.id.btn_post_next).performClick()
        idle(100)
        assertNull(game)
        assertEquals("Word Pop: $total of 400 points", act.findViewById<TextView>(R.id.txt_sequence_result).text.toString())
        assertEquals(Activity.RESULT_OK, shadowOf(act).resultCode)
        assertEquals(total, shadowOf(act).resultIntent.getIntExtra(ActivitySequenceActivity.EXTRA_TOTAL_SCORE, 0))
        assertEquals(400, shadowOf(act).resultIntent.getIntExtra(ActivitySequenceActivity.EXTRA_MAX_SCORE, 0))
    }

    // Score rule: time left and wrong picks, rounded down to the factor, at least the minimum (range 60, min 40 here); paused time does not count.
    @Test fun scoreRule() {
        AppController.get().cacheManager.activityConfig = ActivityConfigResponse().apply {
            put("bubblegame", ActivityConfigResponse.ActivityConfig(difficultyLevels = ActivityConfigResponse.DifficultyLevels(
                defaults = ActivityConfigResponse.DifficultyLevel(minPointsPerRound = 40))))
        }
        play()
        round(wrong = 1)
        round(wrong = 3)
        ctl.pause(); Thread.sleep(2000); ctl.resume()
        round()
        round(ms = 1000)
        assertEquals(listOf("45 pts", "40 pts", "60 pts", "55 pts"), rows().map { it.second })
    }

    // A wrong pick cuts its share (2.5 s) off the round; wrong bubbles vanish on the timer; at time-out the answer is picked 3 s later.
    @Test fun wrongPickCutsTheRoundAndTheAnswerIsPickedAtTimeOut() {
        play()
        bubbles.first { !it.isCorrect() }.performClick()
        idle(2400)
        assertEquals(4, bubbles.size)
        idle(400)
        assertEquals(3, bubbles.size)
        idle(5000)
        assertEquals(listOf(true), bubbles.map { it.isCorrect() })
        idle(2000)
        assertEquals(0, game!!.currentQuestion)
        idle(800)
        assertEquals(1, game!!.currentQuestion)
        assertTrue(score > 0)
    }

    // Recreation between rounds gives the next round its full time; mid-round it keeps score and bubbles; after the last string one dialog shows, also after recreation, and Next still reports.
    @Test fun stateSurvivesRecreationAndTheListEndsInOneDialog() {
        play()
        Thread.sleep(1000)
        bubbles.first { it.isCorrect() }.performClick()
        idle(2100)
        recreate()
        ctl.resume()
        nextRound()
        idle(12400)
        assertEquals(1, game!!.currentQuestion)
        idle(800)
        assertEquals(2, game!!.currentQuestion)
        nextRound()
        val before = score
        val left = bubbles.map { it.text.toString() } - bubbles.first { !it.isCorrect() }.apply { performClick() }.text.toString()
        recreate()
        ctl.resume()
        nextRound(3)
        assertEquals(before, score)
        assertEquals(left.toSet(), bubbles.map { it.text.toString() }.toSet())
        repeat(2) { round() }
        assertEquals(4, rows().size)
        recreate()
        idle(500)
        assertEquals(1, act.supportFragmentManager.fragments.count { it is BubbleGamePostDialog })
        assertEquals(words, rows().map { it.first })
        post()!!.findViewById<View>(R.id.btn_post_next).performClick()
        idle(100)
        assertTrue(act.findViewById<TextView>(R.id.txt_sequence_result).text.endsWith(" of 400 points"))
    }
}
