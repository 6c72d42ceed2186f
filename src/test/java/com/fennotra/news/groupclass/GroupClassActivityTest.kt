/*
 * Tests GroupClassActivity against a mock API started before each test. Each test queues JSON
 * pages, opens the screen through the guide menu, reads the list request's query with req(), and
 * waits for the refresh indicator to stop before checking rows, filters, paging or toasts. The
 * helpers pass over unrelated requests such as page views, and each wait gives up after five
 * seconds.
 */
package com.fennotra.news.groupclass

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.fennotra.news.AppController
import com.fennotra.news.R
import com.fennotra.news.json
import com.fennotra.news.requestsTo
import com.fennotra.news.startMockApi
import com.fennotra.news.taken
import com.fennotra.news.view.activity.GuideActivity
import com.fennotra.news.view.groupclass.GroupClassActivity
import com.fennotra.news.waitFor
import okhttp3.HttpUrl
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class GroupClassActivityTest {
    private lateinit var server: MockWebServer
    /**
     * This is the same pattern GroupClassAdapter uses to parse start_time, so rows built here read
     * back as real times.
     */
    private val fmt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US)

    @Before fun setUp() { server = startMockApi() }
    private var screen: ActivityController<GroupClassActivity>? = null
    /**
     * Pauses and stops the screen, when one was opened, before shutting the server down.
     */
    @After fun tearDown() { screen?.pause()?.stop(); server.shutdown() }

    /**
     * The start time is relative to now. The default 600,000 ms is 10 minutes ahead; formatting
     * drops the milliseconds, so about 599 s remain, and rounding up gives "Starts in 10 min".
     */
    private fun row(i: Int, startIn: Long = 600_000) =
        """{"id":$i,"title":"Class $i","teacher":"Tea $i","start_time":"${fmt.format(Date(System.currentTimeMillis() + startIn))}","duration":60}"""
    /**
     * n rows with ids 0 to n-1, all starting 10 minutes ahead.
     */
    private fun page(n: Int) = json("""{"results":[${(0 until n).joinToString(",") { row(it) }}]}""")
    /**
     * Waits up to five seconds for the next list request and returns its URL with the query.
     */
    private fun req(): HttpUrl = server.taken("/api/group-classes").requestUrl!!
    /**
     * Advances the main looper's clock by ms and runs any posted tasks that fall due.
     */
    private fun idle(ms: Long = 1000) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    private fun tap(v: View) { v.performClick(); idle() }
    private fun done(a: GroupClassActivity) = waitFor { !a.vRefresher.isRefreshing }
    /**
     * Throws when the row at pos is not laid out, since the view holder is then null.
     */
    private fun rowText(a: GroupClassActivity, pos: Int, id: Int) =
        a.vClasses.findViewHolderForAdapterPosition(pos)!!.itemView.findViewById<TextView>(id).text.toString()

    /**
     * Opening through the guide menu uses the intent the app itself builds; the controller is kept
     * so tearDown can stop the screen.
     */
    private fun open(): GroupClassActivity {
        val guide = Robolectric.buildActivity(GuideActivity::class.java).setup().get()
        shadowOf(guide).clickMenuItem(R.id.guide_group_classes)
        val intent = shadowOf(guide).nextStartedActivity
        screen = Robolectric.buildActivity(GroupClassActivity::class.java, intent).setup()
        return screen!!.get()
    }

    /**
     * Scrolling to the last row is what asks for the next page in these tests.
     */
    private fun scrollToEnd(a: GroupClassActivity) { a.vClasses.scrollToPosition(a.adapter.itemCount - 1); idle() }
    private fun pull(a: GroupClassActivity) {
        // Reads SwipeRefreshLayout's private listener field and calls onRefresh directly, standing
        // in for a pull gesture.
        val f = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (f.get(a.vRefresher) as SwipeRefreshLayout.OnRefreshListener).onRefresh(); idle()
    }

    // Opened from the guide menu, lists the first page with its timed text refreshed, filter panel toggles, help links remember and open
    @Test
    fun groupClassesListFiltersAndHelpLinks() {
        AppController.get().cacheManager.wordbankExampleExpanded = true
        // Row 1 started 5 minutes ago with a 60-minute duration, so it shows "Live now".
        server.enqueue(json("""{"results":[${row(0)},${row(1, -300_000)},${row(2)}]}"""))
        val a = open()
        val url = req()
        // The first request asks for 50 rows from offset 0 on all seven days with status available
        // and no time bounds.
        assertEquals(listOf("50", "0", "1,2,3,4,5,6,7", "available", null, null),
            listOf("limit", "offset", "days", "status", "start_time", "end_time").map { url.queryParameter(it) })
        done(a)
        assertEquals(3, a.adapter.itemCount)
        assertEquals("Class 0", rowText(a, 0, R.id.txt_group_class_title))
        assertEquals("Tea 0", rowText(a, 0, R.id.txt_group_class_teacher))
        assertEquals("Starts in 10 min", rowText(a, 0, R.id.txt_group_class_status))
        assertEquals("Live now", rowText(a, 1, R.id.txt_group_class_status))
        // Overwrites a status text and waits for it to change back, which shows the adapter's
        // timer redraws the rows.
        val status = a.vClasses.getChildAt(0).findViewById<TextView>(R.id.txt_group_class_status).apply { text = "x" }
        waitFor { status.text != "x" }

        // The settings item shows the filter panel at translation 0 over a half-transparent
        // background; a second click hides it by moving it down by its own height.
        shadowOf(a).clickMenuItem(R.id.settings); idle()
        assertEquals(View.VISIBLE, a.vFiltersContainer.visibility)
        assertEquals(0.5f, a.vBackground.alpha, 0.01f)
        assertEquals(0f, a.vFiltersContainer.translationY, 0.01f)
        shadowOf(a).clickMenuItem(R.id.settings); idle()
        assertEquals(0f, a.vBackground.alpha, 0.01f)
        assertTrue(a.vFiltersContainer.height > 0)
        assertEquals(a.vFiltersContainer.height.toFloat(), a.vFiltersContainer.translationY, 0.01f)

        assertEquals(View.VISIBLE, a.vExampleLink.visibility)
        assertEquals(View.GONE, a.vHelpLink.visibility)
        // Tapping the help text shows its link and stores the expanded flag in the cache.
        tap(a.vHelpText)
        assertEquals(View.VISIBLE, a.vHelpLink.visibility)
        assertEquals(true, AppController.get().cacheManager.wordbankHelpExpanded)
        tap(a.vHelpLink)
        val browse = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browse.action)
        assertEquals(a.getString(R.string.wordbank_help_url), browse.dataString)
        tap(a.vExampleLink)
        assertEquals(a.getString(R.string.wordbank_example_url), shadowOf(a).nextStartedActivity.dataString)
        // Tapping the example text collapses its link and stores false.
        tap(a.vExampleText)
        assertEquals(View.GONE, a.vExampleLink.visibility)
        assertEquals(false, AppController.get().cacheManager.wordbankExampleExpanded)
    }

    // Apply sends the checked days (2..7, 1), the status and the time bounds; bad or 24:00 bounds drop; Clear all resets
    @Test
    fun applySendsTheFilters() {
        server.enqueue(page(0))
        val a = open()
        req(); done(a)
        fun apply(from: Int, to: Int): List<String?> {
            a.vFrom.setSelection(from); a.vTo.setSelection(to)
            server.enqueue(page(0)); tap(a.vApply)
            val u = req(); done(a)
            return listOf("offset", "days", "status", "start_time", "end_time").map { u.queryParameter(it) }
        }
        // All days start checked. Clicking toggles 1, 2, 3 and 5 unchecks them, leaving toggles 0,
        // 4 and 6, which send days 2, 6 and 1.
        for (i in listOf(1, 2, 3, 5)) a.vDay.getToggle(i).performClick()
        // Type toggle 1 sends status all instead of available.
        a.vType.getToggle(1).performClick()
        // Spinner positions count half hours: 18 is 09:00 and 35 is 17:30. From 34 to 18 runs
        // backwards and sends no bounds, and position 48 (24:00) drops both.
        assertEquals(listOf("0", "2,6,1", "all", "09:00", "17:30"), apply(18, 35))
        assertEquals(listOf("0", "2,6,1", "all", null, null), apply(34, 18))
        assertEquals(listOf("0", "2,6,1", "all", null, null), apply(18, 48))
        // Clear all resets both spinners to position 0 and re-checks every day with status
        // available.
        tap(a.vClearAll)
        assertEquals(0, a.vFrom.selectedItemPosition)
        assertEquals(listOf("0", "2,3,4,5,6,7,1", "available", null, null), apply(a.vFrom.selectedItemPosition, a.vTo.selectedItemPosition))
    }

    // Paging: offset moves by 50 only after a non-empty page; an empty page stops loading until pull to refresh
    @Test
    fun pagesUntilFullThenRefresh() {
        server.enqueue(page(50))
        val a = open()
        // Each page after a non-empty one moves the offset up by 50.
        assertEquals("0", req().queryParameter("offset")); done(a)
        server.enqueue(page(50)); scrollToEnd(a)
        assertEquals("50", req().queryParameter("offset")); done(a)
        assertEquals(100, a.adapter.itemCount)
        // An empty page at offset 100 ends paging.
        server.enqueue(page(0)); scrollToEnd(a)
        assertEquals("100", req().queryParameter("offset")); done(a)
        a.vClasses.scrollToPosition(0); idle(); scrollToEnd(a)
        // requestsTo with no minimum reads only the requests already received, so an empty result
        // shows that scrolling asked for nothing.
        assertTrue(!a.vRefresher.isRefreshing && server.requestsTo("/api/group-classes").isEmpty())
        // Pull to refresh starts again at offset 0 and replaces the list, leaving 50 rows.
        server.enqueue(page(50)); pull(a)
        assertEquals("0", req().queryParameter("offset")); done(a)
        assertEquals(50, a.adapter.itemCount)
    }

    // The try-again toast shows for a failure with nothing listed, not for a failed next page, which retries its offset
    @Test
    fun failureToastOnlyWhenEmpty() {
        // A 500 answer with nothing listed shows the try-again toast.
        server.enqueue(json("{}", 500))
        val a = open()
        req(); done(a)
        assertEquals(a.getString(R.string.failedTryAgain), ShadowToast.getTextOfLatestToast())
        ShadowToast.reset()
        server.enqueue(page(50)); pull(a); req(); done(a)
        // A failed next page at offset 50 shows no toast.
        server.enqueue(json("{}", 500)); scrollToEnd(a)
        assertEquals("50", req().queryParameter("offset")); done(a)
        assertEquals(0, ShadowToast.shownToastCount())
        // Scrolling to the end again retries offset 50; this time it succeeds, which brings the
        // list to 100 rows.
        server.enqueue(page(50)); a.vClasses.scrollToPosition(0); idle(); scrollToEnd(a)
        assertEquals("50", req().queryParameter("offset")); done(a)
        assertEquals(100, a.adapter.itemCount)
    }
}
