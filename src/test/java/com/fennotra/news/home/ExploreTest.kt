/*
 * Drives the Explore screen of GuideActivity in Robolectric against a mock API whose answers echo
 * the request, so each list title and stored lesson names the category or lesson id that was asked
 * for. explore() must run first in every test: it sets server, a and tabs, which list(), titles(),
 * asked(), tapFirst() and opened() then read. Lesson access is chosen per test through
 * AppController preferences set before the screen is built, and network() switches connectivity by
 * broadcast. Every controller built is kept in open and torn down after each test.
 */
package com.fennotra.news.home

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.view.ViewGroup
import android.widget.ListView
import androidx.appcompat.widget.SearchView
import com.fennotra.news.AppController
import com.fennotra.news.R
import com.fennotra.news.json
import com.fennotra.news.mixin.RxBus
import com.fennotra.news.model.CatalogEvent
import com.fennotra.news.model.Preferences
import com.fennotra.news.settle
import com.fennotra.news.startMockApi
import com.fennotra.news.taken
import com.fennotra.news.view.activity.ExploreSequenceActivity
import com.fennotra.news.view.activity.GuideActivity
import com.fennotra.news.view.fragment.ExploreContainerFragment
import com.fennotra.news.view.fragment.TrialExpiredDialog
import com.fennotra.news.view.fragment.VaguePaywallDialog
import com.fennotra.news.waitFor
import com.google.android.material.tabs.TabLayout
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowNetworkInfo

@RunWith(RobolectricTestRunner::class)
class ExploreTest {
    /**
     * Holds the controllers started by explore(); close() pauses, stops and destroys each one
     * after every test, in that lifecycle order.
     */
    private val open = mutableListOf<ActivityController<GuideActivity>>()
    private lateinit var server: MockWebServer
    private lateinit var a: GuideActivity
    private lateinit var tabs: TabLayout

    @After
    fun close() = open.forEach { it.pause().stop().destroy() }

    private fun explore() {
        // Both routes echo their input: category=all answers one lesson with id "L-all" and title
        // "Lesson all", and /api/lessons/L-all answers the title "Saved L-all".
        server = startMockApi().serve(
            "/api/explore" to { r: RecordedRequest -> r.requestUrl!!.queryParameter("category").let { json("""{"results":[{"id":"L-$it","title":"Lesson $it"}]}""") } },
            "/api/lessons/" to { r: RecordedRequest -> r.path!!.substringAfterLast('/').let { json("""{"id":"$it","title":"Saved $it"}""") } })
        // The controller joins open before any assertion runs, so teardown reaches it even when
        // the test fails.
        a = Robolectric.buildActivity(GuideActivity::class.java).setup().also { open += it }.get()
        a.pick(R.id.guide_explore)
        // pick has already idled, so the fragment is committed when its view is searched for the
        // tab strip.
        tabs = a.supportFragmentManager.findFragmentById(R.id.guide_container)!!.view!!.findViewById(R.id.tab_layout)
    }

    /**
     * The lesson list sits one level down, in the child fragment that ExploreContainerFragment
     * hosts in its own container.
     */
    private fun list(): ListView = (a.supportFragmentManager.findFragmentById(R.id.guide_container) as ExploreContainerFragment)
        .childFragmentManager.findFragmentById(R.id.container)!!.view!!.findViewById(R.id.explore_list)

    /**
     * Returns an empty list while the list has no adapter, so waitFor can poll before the first
     * load completes.
     */
    private fun titles(): List<Any> = list().adapter?.let { ad -> (0 until ad.count).map { ad.getItem(it) } } ?: emptyList()

    /**
     * Renders the request as "category:search"; a missing parameter would print as "null", so
     * "all:" means search was sent with an empty value.
     */
    private fun asked(): String = server.taken("/api/explore").requestUrl!!.let { "${it.queryParameter("category")}:${it.queryParameter("search")}" }

    /**
     * Position 0 with row id 0 taps the first lesson; idle lets the click's main-thread work run
     * before the caller checks.
     */
    private fun tapFirst() = list().let { it.performItemClick(it, 0, 0); idle() }

    /**
     * Consumes the next started intent, so a later nextStartedActivity check only sees activities
     * started after this call.
     */
    private fun opened() = shadowOf(a).nextStartedActivity.let { it.component!!.className to it.getStringExtra("lesson") }

    // The All tab lists its lessons; a tap with trial access fetches, stores and opens the lesson
    @Test
    fun exploreListsAndOpensLesson() {
        // A trial ending far in the future grants lesson access; it must be set before explore()
        // builds the screen.
        AppController.get().preferences = Preferences(trialExpiration = "2999-01-01")
        explore()
        waitFor { titles() == listOf("Lesson all") }
        assertEquals("all:", asked())
        tapFirst()
        // Peeking leaves the intent in place for opened() to consume.
        waitFor { shadowOf(a).peekNextStartedActivity() != null }
        assertEquals(ExploreSequenceActivity::class.java.name to "L-all", opened())
        // The stored title comes from the /api/lessons route, showing the tap fetched the lesson
        // instead of reusing the list row.
        assertEquals("Saved L-all", AppController.get().dataHelper.getLesson("L-all")!!.title)
    }

    // Rule: each tab title maps to its category; a submitted search reloads the tab with the text
    @Test
    fun tabsMapToCategoriesAndSearchReloads() {
        explore()
        assertEquals(listOf("All", "Videos", "Conversations", "Images", "Articles"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text })
        assertEquals("all:", asked())
        // Tabs are selected 1 to 4 and then back to 0, so the last entry shows that returning to
        // All reloads with category all.
        val asks = (listOf(1, 2, 3, 4, 0)).map { tabs.getTabAt(it)!!.select(); idle(); asked() }
        assertEquals(listOf("watch:", "converse:", "view:", "read:", "all:"), asks)
        // Conversations is reselected so the search below applies to its category.
        tabs.getTabAt(2)!!.select(); idle(); asked()
        val search = shadowOf(a).optionsMenu.findItem(R.id.explore_search)
        search.expandActionView()
        (search.actionView as SearchView).setQuery("cafe", true)
        idle()
        assertEquals("converse:cafe", asked())
        waitFor { titles() == listOf("Lesson converse") }
    }

    // Rule: without lesson access a tap shows the trial-ended dialog, or the vague paywall when compare is banned
    @Test
    fun lessonTapWithoutAccessShowsPaywall() {
        // No preferences are set here, so the first tap runs without lesson access.
        explore()
        waitFor { titles().isNotEmpty() }
        tapFirst()
        assertTrue(a.supportFragmentManager.findFragmentByTag("push_dialog") is TrialExpiredDialog)
        // The dialog's message is read from the latest alert dialog Robolectric recorded.
        assertEquals(a.getString(R.string.trialEnded), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        ShadowAlertDialog.getLatestAlertDialog().dismiss()
        // An expired trial alone gave the trial-ended dialog; adding compare_page to
        // disabledFeatures switches the same tap to the vague paywall.
        AppController.get().preferences = Preferences(disabledFeatures = listOf("compare_page"), trialExpiration = "2000-01-01")
        tapFirst()
        assertTrue(a.supportFragmentManager.findFragmentByTag("dialog") is VaguePaywallDialog)
        assertEquals(a.getString(R.string.vague_paywall_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
        assertNull(shadowOf(a).nextStartedActivity)
        // Walks the recorded requests to show that neither refused tap fetched a lesson.
        assertTrue((1..server.requestCount).none { server.takeRequest().path!!.startsWith("/api/lessons") })
    }

    private fun network(online: Boolean) {
        val cm = a.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // newInstance takes state, type, subtype, availability and connectedness; only the state
        // and the connected flag follow online.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
            if (online) NetworkInfo.DetailedState.CONNECTED else NetworkInfo.DetailedState.DISCONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, online))
        // The broadcast plus idle lets the screen react to the change before the caller asserts on
        // the tabs.
        a.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        idle()
    }

    // Rule: offline only the Downloaded tab, listing the stored lessons; back online the categories return
    @Test
    fun offlineShowsOnlyDownloaded() {
        explore()
        // Fetching D1 through the data helper stores "Saved D1" locally, giving the Downloaded tab
        // one lesson to show.
        AppController.get().dataHelper.getPracticeResource("D1").subscribe()
        waitFor { AppController.get().dataHelper.getLesson("D1") != null }
        network(false)
        assertEquals(listOf("Downloaded"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text })
        waitFor { titles() == listOf("Saved D1") }
        network(true)
        // Back online, the five category tabs return and the All tab reloads from the server.
        assertEquals(5, tabs.tabCount)
        waitFor { titles() == listOf("Lesson all") }
    }

    // Bus events: SwipeRealMedia moves the tab strip to its slug's tab; OpenLesson opens that lesson (premium), not a refused one
    @Test
    fun busEventsMoveTabsAndOpenLesson() {
        // Premium access is set so the first OpenLesson is allowed to open.
        AppController.get().preferences = Preferences(premiumExpiration = "2999-01-01")
        explore()
        // The tab strip is the TabLayout's first child; counting its selected tab views shows
        // exactly one tab is highlighted.
        val strip = tabs.getChildAt(0) as ViewGroup
        // Cases run in order, so "nothing" follows "video" and shows that an unknown slug moves
        // the strip back to tab 0.
        for ((slug, i) in listOf("image" to 3, "video" to 1, "nothing" to 0)) {
            RxBus.post(CatalogEvent.SwipeRealMedia(slug))
            idle()
            // The slug is the assertion message, naming the failing case.
            assertEquals(slug, listOf(i), (0 until strip.childCount).filter { strip.getChildAt(it).isSelected })
        }
        RxBus.post(CatalogEvent.OpenLesson("L9"))
        waitFor { shadowOf(a).peekNextStartedActivity() != null }
        assertEquals(ExploreSequenceActivity::class.java.name to "L9", opened())
        // Refused by the server (no lesson access), the stored copy of L9 does not open
        server.serve("/api/lessons/" to { json("{}", 403) })
        RxBus.post(CatalogEvent.OpenLesson("L9"))
        settle()
        // opened() already consumed the first intent, so any intent found here would come from the
        // refused event.
        assertNull(shadowOf(a).nextStartedActivity)
    }
}
