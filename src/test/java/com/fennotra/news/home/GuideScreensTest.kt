/*
 * Shares the helpers the home tests use to drive the guide, then checks GuideActivity's menu and
 * the screens it opens against the mock API. serve routes each request by path prefix to a
 * response builder, idle drains the main looper, guide builds a started GuideActivity, and pick
 * taps a menu item and idles so its fragment or activity is in place. unitJson builds one
 * active-unit record whose ids derive from a single number. Each test picks a menu item, waits for
 * its asynchronous load and checks the rendered rows, the derived graph series or the request
 * sent.
 */
package com.fennotra.news.home

import android.os.Looper
import android.widget.ExpandableListView
import android.widget.ListView
import android.widget.TextView
import com.fennotra.news.AppController
import com.fennotra.news.R
import com.fennotra.news.json
import com.fennotra.news.settle
import com.fennotra.news.startMockApi
import com.fennotra.news.taken
import com.fennotra.news.view.activity.ActionBarFragmentActivity
import com.fennotra.news.view.activity.GuideActivity
import com.fennotra.news.view.activity.TutoringActivity
import com.fennotra.news.view.activity.UnitCatalogActivity
import com.fennotra.news.view.fragment.ExploreContainerFragment
import com.fennotra.news.view.fragment.GoalsFragment
import com.fennotra.news.view.fragment.SkillsMasterFragment
import com.fennotra.news.view.fragment.VpaPopupFragment
import com.fennotra.news.view.groupclass.GroupClassActivity
import com.fennotra.news.waitFor
import io.reactivex.plugins.RxJavaPlugins
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * Installs a dispatcher that replaces any earlier one, so each call sets the complete route table;
 * apply returns the server for chaining.
 */
fun MockWebServer.serve(vararg routes: Pair<String, (RecordedRequest) -> MockResponse>) = apply {
    dispatcher = object : Dispatcher() {
        override fun dispatch(request: RecordedRequest) =
            routes.firstOrNull { request.path!!.startsWith(it.first) }?.second?.invoke(request) ?: MockResponse().setResponseCode(404)
    }
}

fun idle() = shadowOf(Looper.getMainLooper()).idle()

fun guide(): GuideActivity = Robolectric.buildActivity(GuideActivity::class.java).setup().get()

/**
 * performIdentifierAction runs the activity's menu handling for that id as a tap would; idle lets
 * the resulting fragment commit or activity start finish.
 */
fun GuideActivity.pick(id: Int) {
    shadowOf(this).optionsMenu.performIdentifierAction(id, 0)
    idle()
}

/**
 * Both ids derive from unitId: unitJson("Travel", 3) gives unit_id 103 and track_id "t3".
 */
fun unitJson(name: String, unitId: Int) =
    """{"display_name":"$name","unit_progresses":[{"unit_id":${unitId + 100},"track_id":"t$unitId","status":"started"}]}"""

@RunWith(RobolectricTestRunner::class)
class GuideScreensTest {

    // GuideActivity's menu: Explore, Goals, Skills in its container; units, group classes, tutoring started
    @Test
    fun menuOpensEachScreen() {
        // With no routes every API call gets 404, which is enough for a check of navigation only.
        startMockApi().serve()
        val a = guide()
        val content = { a.supportFragmentManager.findFragmentById(R.id.guide_container) }
        a.pick(R.id.guide_explore); assertTrue(content() is ExploreContainerFragment)
        a.pick(R.id.guide_goals); assertTrue(content() is GoalsFragment)
        a.pick(R.id.guide_skills); assertTrue(content() is SkillsMasterFragment)
        // Each nextStartedActivity call consumes its intent, so each loop pass sees only the
        // activity its own pick started.
        for ((id, cls) in listOf(R.id.guide_units to UnitCatalogActivity::class, R.id.guide_group_classes to GroupClassActivity::class,
            R.id.guide_tutoring to TutoringActivity::class)) {
            a.pick(id)
            assertEquals(cls.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        }
    }

    // The unit catalog refreshes the cached active units off the main thread and lists them
    @Test
    fun unitCatalogRefreshesActiveUnits() {
        val server = startMockApi().serve("/api/user" to { json("""{"active_units":[${unitJson("Travel", 3)}]}""") })
        val a = Robolectric.buildActivity(UnitCatalogActivity::class.java).setup().get()
        // Confirms the user request was made before waiting on the cache.
        server.taken("/api/user")
        // The cache fill is polled for, since the refresh runs off the main thread.
        waitFor { AppController.get().cacheManager.activeUnits.size == 1 }
        assertEquals("t3", AppController.get().cacheManager.activeUnits[0].unitProgresses[0].trackId)
        val list = a.findViewById<ListView>(R.id.unit_catalog_list)
        waitFor { list.adapter.count == 1 }
        assertEquals("Travel", list.adapter.getItem(0))
    }

    // Graph rule: x counts only lessons with activities from 1, y sums percent correct
    @Test
    fun goalsListTracksWithScoreSeries() {
        // Track a has four lessons: 3 of 4 and 1 of 4 correct, then an empty activity list, then
        // no activities key, then 5 of 5; track b has one lesson without activities.
        startMockApi().serve("/api/tracks/active" to { json("""{"tracks":[{"id":"a","name":"Business","lessons":[
            {"activities":[{"total_answers":4,"correct_answers":3},{"total_answers":4,"correct_answers":1}]},{"activities":[]},{},
            {"activities":[{"total_answers":5,"correct_answers":5}]}]},{"id":"b","name":"Travel","lessons":[{}]}]}""") })
        val a = guide()
        a.pick(R.id.guide_goals)
        val f = a.supportFragmentManager.findFragmentById(R.id.guide_container) as GoalsFragment
        val list = f.view!!.findViewById<ExpandableListView>(R.id.list)
        waitFor { list.expandableListAdapter.groupCount == 2 }
        val series = f.getGraphData()
        // Lessons without activities are skipped and use up no x value, so the first lesson is x 1
        // with 4 of 8 correct, giving 50, and the fourth lesson is x 2 with 100.
        assertEquals(listOf(1.0 to 50.0, 2.0 to 100.0), (0 until series["a"]!!.itemCount).map { series["a"]!!.getX(it) to series["a"]!!.getY(it) })
        assertEquals(0, series["b"]!!.itemCount)
        val ad = list.expandableListAdapter
        val group = ad.getGroupView(0, false, null, list)
        assertEquals("Business", group.findViewById<TextView>(android.R.id.text1).text)
        assertEquals("2 scored lessons", group.findViewById<TextView>(android.R.id.text2).text)
        // Child 1 is labelled by its x value, "Lesson 2", not by its place among the track's
        // lessons.
        assertEquals("Lesson 2: 100%", (ad.getChildView(0, 1, true, null, list) as TextView).text)
        assertEquals(0, ad.getChildrenCount(1))
    }

    // Seven skill rows with title, icon and the API's score; progress fills each skill's series (a day whose date does not parse left out)
    @Test
    fun skillsShowScoresAndProgress() {
        val skills = listOf("total", "reading", "writing", "listening", "speaking", "vocabulary", "grammar")
        // Builds one day in which all seven skills share the same counts, 7 of 9 correct, and the
        // given date text.
        fun day(done: Int, date: String) = skills.joinToString(",", "{", "}") {
            """"$it":{"activities_completed":$done,"last_modified":"$date","correct_answers":7,"total_answers":9}"""
        }
        startMockApi().serve(
            "/api/scores" to { json(skills.withIndex().joinToString(",", """{"scores":{""", "}}") { (i, s) -> """"$s":${i * 10 + 5}""" }) },
            "/api/progress" to { json("""{"days":{"2024-03-02":${day(2, "2024-03-02")},"2024-03-01":${day(1, "2024-03-01")},"2024-02-28":${day(0, "2024-02-28")},"2024-02-27":${day(3, "27.02.2024")}}}""") })
        val a = guide()
        a.pick(R.id.guide_skills)
        val f = a.supportFragmentManager.findFragmentById(R.id.guide_container) as SkillsMasterFragment
        val list = f.view!!.findViewById<ListView>(R.id.list)
        val row = { i: Int -> list.adapter.getView(i, null, list) }
        // Row 6 is the last one filled, so its 65% marks the scores as loaded.
        waitFor { row(6).findViewById<TextView>(R.id.txt_skills_master_score).text == "65%" }
        assertEquals(7, list.adapter.count)
        val title = row(1).findViewById<TextView>(R.id.txt_skills_master_title)
        assertEquals("Reading" to "15%", title.text to row(1).findViewById<TextView>(R.id.txt_skills_master_score).text)
        // Index 0 of compoundDrawables is the left drawable, where the skill's icon is expected.
        assertTrue(title.compoundDrawables[0] != null)
        val items = (0..6).map { list.adapter.getItem(it) as SkillsMasterFragment.SkillsItem }
        waitFor { items.all { it.mProgress.isNotEmpty() } }
        for (skill in items) {
            // Each skill has three series, and only the middle one gets points, two of them.
            assertEquals(skill.name, listOf(0, 2, 0), skill.mProgress.map { it!!.itemCount })
            // 7 of 9 correct is about 77.8 percent, which the series holds as 78.
            assertEquals(78.0, skill.mProgress[1]!!.getY(1), 0.0)
        }
    }

    // Test my level from the menu: "reminder sent", the reminder request, the popup closes; a failed request is ignored
    @Test
    fun testMyLevelSendsReminder() {
        val errors = mutableListOf<Throwable>()
        // Collects errors RxJava could not deliver, so a failed reminder request that escapes its
        // subscriber would land in errors.
        RxJavaPlugins.setErrorHandler { errors.add(it) }
        // The reminder endpoint always answers 500, so the toast and the closed popup must not
        // depend on success.
        val server = startMockApi().serve("/api/reminders" to { MockResponse().setResponseCode(500) })
        val a = guide()
        a.pick(R.id.guide_testmylevel)
        val popup = a.supportFragmentManager.findFragmentByTag(ActionBarFragmentActivity.TAG_VPA_POPUP) as VpaPopupFragment
        // The popup's button lives in its dialog, not among the activity's views.
        popup.dialog!!.findViewById<android.view.View>(R.id.button).performClick()
        idle()
        assertEquals(a.getString(R.string.reminderSent), ShadowToast.getTextOfLatestToast())
        assertEquals("kind=vpa_cross_sell", server.taken("/api/reminders").body.readUtf8())
        assertNull(a.supportFragmentManager.findFragmentByTag(ActionBarFragmentActivity.TAG_VPA_POPUP))
        settle()
        // Reset before asserting, so a failed assertion does not leave the collecting handler
        // installed for later tests.
        RxJavaPlugins.reset()
        assertEquals(emptyList<Throwable>(), errors)
    }
}
