/*
 * Checks the screen shown after an achievement test and the dialog that swaps an active unit for a
 * new one. test builds a result with a chosen number of right answers, result mounts the result
 * fragment in GuideActivity and reads its five texts, and the tests compare them against the pass,
 * fail, auto-assigned and retake rules. For the swap, cacheUnits fills the active-unit cache,
 * swapDialog shows the dialog for unit 42, and the tests follow the delete and activate requests,
 * the toast, the progress dialog and the intent that reopens the guide.
 */
package com.fennotra.news.home

import android.content.Intent
import android.view.View
import android.widget.TextView
import android.os.Bundle
import com.fennotra.news.AppController
import com.fennotra.news.R
import com.fennotra.news.json
import com.fennotra.news.mixin.BusProvider
import com.fennotra.news.model.AchievementTest
import com.fennotra.news.model.ActiveUnit
import com.fennotra.news.model.TrackEvent
import com.fennotra.news.requestsTo
import com.fennotra.news.startMockApi
import com.fennotra.news.view.activity.GuideActivity
import com.fennotra.news.view.activity.UnitCatalogActivity
import com.fennotra.news.view.fragment.AchievementTestCompleteFragment
import com.fennotra.news.view.fragment.ActivateGoalDialogFragment
import com.fennotra.news.view.fragment.ActivateGoalDialogFragment.Companion.KEY_ACTIVATE_UNIT
import com.fennotra.news.view.fragment.ActivateGoalDialogFragment.Companion.TAG_DIALOG
import com.fennotra.news.waitFor
import com.google.gson.Gson
import com.squareup.otto.Subscribe
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.SocketPolicy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ResultAndSwapTest {

    /**
     * The first right questions are correct: test(7, 10) marks q1 to q7 true and q8 to q10 false,
     * all under goal g1.
     */
    private fun test(right: Int, of: Int) = AchievementTest("g1", (1..of).associate { "q$it" to (it <= right) })

    /**
     * next carries the goal the user moves on to, or null when none is assigned.
     */
    private fun GuideActivity.result(t: AchievementTest, next: HashMap<String, String>?): List<String> {
        supportFragmentManager.beginTransaction()
            .replace(R.id.guide_container, AchievementTestCompleteFragment.createInstance(t, "Unit A", next)).commitNow()
        // The returned texts come in this order: score, header, message, button, unit name; the
        // variant checks rely on it.
        return listOf(R.id.testCompleteScore, R.id.testCompleteHeader, R.id.testCompleteMessage, R.id.testCompleteButton, R.id.testCompleteUnitName)
            .map { findViewById<TextView>(it).text.toString() }
    }

    // The result's button opens the unit catalog, or with an auto-assigned unit reloads the summary and finishes
    @Test
    fun achievementResultButton() {
        val a = guide()
        assertEquals("70%", a.result(test(7, 10), null)[0])
        // With no next goal the button opens the unit catalog.
        a.findViewById<View>(R.id.testCompleteButton).performClick()
        assertEquals(UnitCatalogActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        val reloads = mutableListOf<Any>()
        // Otto finds the @Subscribe method on this object, which counts reload events posted while
        // it is registered.
        val sub = object { @Subscribe fun on(e: TrackEvent.ReloadTrackSummaryEvent) { reloads += e } }
        BusProvider.register(sub)
        a.result(test(1, 2), hashMapOf("goal_id" to "g2", "name" to "Next"))
        a.findViewById<View>(R.id.testCompleteButton).performClick()
        // Unregistered right after the click, so only that click's events are counted.
        BusProvider.unregister(sub)
        assertEquals(1, reloads.size)
        assertTrue(a.isFinishing)
        // The catalog intent was already consumed above, so null here means the second click
        // started nothing.
        assertNull(shadowOf(a).nextStartedActivity)
    }

    // Rules: truncated percent, pass at 70, header/message/button/unit for pass, fail, auto-assigned and retake
    @Test
    fun achievementResultVariants() {
        val a = guide()
        val s = { id: Int -> a.getString(id) }
        val (pass, fail, guideBtn) = listOf(R.string.achievement_test_pass_header, R.string.achievement_test_fail_header,
            R.string.achievement_test_continue_to_guide).map(s)
        val other = hashMapOf("goal_id" to "g2", "name" to "Next")
        val same = hashMapOf("goal_id" to "g1", "name" to "Again")
        // 2 of 3 is 66.7 percent, shown truncated as 66 and a fail.
        assertEquals(listOf("66%", fail, s(R.string.achievement_test_fail_message), s(R.string.achievement_test_continue_to_catalog_fail), "Unit A"),
            a.result(test(2, 3), null))
        // 9 of 13 is 69.2 percent, shown as 69 and still below the pass mark of 70.
        assertEquals(listOf("69%", fail), a.result(test(9, 13), null).take(2))
        assertEquals(listOf("100%", pass, s(R.string.achievement_test_pass_message), s(R.string.achievement_test_continue_to_catalog_pass), "Unit A"),
            a.result(test(3, 3), null))
        // next's goal g2 differs from the test's g1, so the unit counts as auto-assigned: its
        // message, the guide button and next's name replace the defaults, even on a pass at
        // exactly 70.
        assertEquals(listOf("70%", pass, s(R.string.achievement_test_pass_with_auto_assigned_unit_message), guideBtn, "Next"),
            a.result(test(7, 10), other))
        assertEquals(listOf("50%", fail, s(R.string.achievement_test_fail_with_auto_assigned_unit_message), guideBtn, "Next"),
            a.result(test(1, 2), other))
        // next naming the test's own goal g1 marks a retake, so the unit name stays Unit A.
        assertEquals(listOf("0%", fail, s(R.string.achievement_test_fail_with_retake_unit_message), guideBtn, "Unit A"),
            a.result(test(0, 2), same))
    }

    /**
     * Unit n is named Un and gets unit_id 100 plus n and track tn through unitJson.
     */
    private fun cacheUnits(n: Int) = AppController.get().cacheManager.setActiveUnits(
        (1..n).map { Gson().fromJson(unitJson("U$it", it), ActiveUnit::class.java) })

    private fun GuideActivity.swapDialog(): ActivateGoalDialogFragment {
        // Unit 42 is passed in the arguments; the activation request and the guide intent below
        // both carry it.
        val d = ActivateGoalDialogFragment().apply { arguments = Bundle().apply { putInt(KEY_ACTIVATE_UNIT, 42) } }
        d.show(supportFragmentManager, "swap")
        idle()
        return d
    }

    // Up to three rows; remove deletes that unit's track, activates the new one, toasts and opens the guide with it
    @Test
    fun swapActiveUnit() {
        // The same route answers both the delete and the activation with an empty 200.
        val server = startMockApi().serve("/api/tracks/active" to { MockResponse() })
        // Four units are cached but the dialog has three rows, so U4 is not shown.
        cacheUnits(4)
        val a = guide()
        val view = a.swapDialog().dialog!!
        assertEquals(listOf("U1", "U2", "U3"), listOf(R.id.txt_goal_title_one, R.id.txt_goal_title_two, R.id.txt_goal_title_three)
            .map { view.findViewById<TextView>(it).text.toString() })
        view.findViewById<View>(R.id.btn_goal_remove_two).performClick()
        // Removing U2 deletes track t2 with its unit_id 102, then activates unit 42 by posting
        // track_id=42.
        val (delete, add) = server.requestsTo("/api/tracks/active", 2)
        assertEquals("DELETE /api/tracks/active/t2?unit_id=102", "${delete.method} ${delete.path}")
        assertEquals("POST track_id=42", "${add.method} ${add.body.readUtf8()}")
        waitFor { ShadowToast.getTextOfLatestToast() == a.getString(R.string.new_unit_activated) }
        val next = shadowOf(a).nextStartedActivity
        // The guide reopens with the new unit in its unit extra and exactly
        // FLAG_ACTIVITY_CLEAR_TOP set.
        assertEquals(listOf(GuideActivity::class.java.name, 42, Intent.FLAG_ACTIVITY_CLEAR_TOP),
            listOf(next.component!!.className, next.getIntExtra("unit", 0), next.flags))
    }

    // Swap failures: a failed delete or activation shows try-again (or the error) and closes the progress dialog; no units closes
    @Test
    fun swapFailures() {
        val bad = { MockResponse().setResponseCode(500) }
        val drop = { MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST) }
        val a = guide()
        // No units are cached at this point, so the dialog closes itself and shows the generic
        // error toast.
        assertTrue(a.swapDialog().isAdded.not() && ShadowToast.getTextOfLatestToast() == a.getString(R.string.error_something_wrong))
        cacheUnits(1)
        // Cases: delete and activation both fail; delete passes and activation fails; delete
        // passes and activation loses its connection.
        for ((del, set) in listOf(bad to bad, { MockResponse() } to bad, { MockResponse() } to drop)) {
            // Cleared so waitFor below waits for this case's toast, not the previous one.
            ShadowToast.reset()
            // The trailing-slash route goes first, so deletes reach del while the activation to
            // the bare path reaches set.
            val server = startMockApi().serve("/api/tracks/active/" to { del() }, "/api/tracks/active" to { set() })
            val d = a.swapDialog()
            d.dialog!!.findViewById<View>(R.id.btn_goal_remove_one).performClick()
            // Runs the click's pending fragment commit so the progress dialog can be found by tag.
            a.supportFragmentManager.executePendingTransactions()
            val progress = a.supportFragmentManager.findFragmentByTag(TAG_DIALOG)!!
            waitFor { ShadowToast.getTextOfLatestToast() != null }
            idle()
            val toast = ShadowToast.getTextOfLatestToast()
            // Lambdas are compared by identity to tell the cases apart; for a dropped connection
            // only the success text is ruled out.
            if (set !== drop) assertEquals(a.getString(R.string.error_try_again_later), toast)
            else assertNotEquals(a.getString(R.string.new_unit_activated), toast)
            assertFalse(progress.isAdded)
            // A failed delete stops the swap before any activation request is sent.
            if (del === bad) assertEquals(1, server.requestsTo("/api/tracks/active").size)
            d.dismiss()
            // Each case has its own server, shut down before the next starts.
            server.shutdown()
        }
    }
}
