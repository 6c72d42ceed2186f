/*
 * Checks that opening the skills screen from the guide menu sends one page view to the event API.
 * It points the app at a mock server and reads the first recorded POST body as JSON for the event
 * type, the screen name and the user id.
 */
package com.fennotra.news.events

import com.fennotra.news.AppController
import com.fennotra.news.R
import com.fennotra.news.model.Preferences
import com.fennotra.news.startMockApi
import com.fennotra.news.view.activity.GuideActivity
import com.fennotra.news.waitFor
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class PageViewEventTest {

    // A screen shown from the guide menu sends its page view to the event API
    @Test
    fun shownScreenPostsItsPageView() {
        val server = startMockApi()
        // The dispatcher adds to this list on the server thread while the test reads it, hence a
        // concurrent list.
        val events = CopyOnWriteArrayList<RecordedRequest>()
        // Replaces the queue dispatcher set by startMockApi. Only /api/events is recorded and
        // answered 200; every other path gets 404, so no queued answers are needed.
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                if (request.path == "/api/events") events += request
                return MockResponse().setResponseCode(if (request.path == "/api/events") 200 else 404)
            }
        }
        // User id 42 is set here so it can be found in the event body below.
        AppController.get().preferences = Preferences(userId = 42, trialExpiration = "2999-01-01")
        val activity = Robolectric.buildActivity(GuideActivity::class.java).setup().get()
        shadowOf(activity).clickMenuItem(R.id.guide_skills)
        // Runs the main looper until a request arrives, for up to five seconds.
        waitFor { events.isNotEmpty() }
        assertEquals("POST", events[0].method)
        // The body is read as UTF-8 JSON; these are the fields a page view carries.
        val body = JSONObject(events[0].body.readUtf8())
        assertEquals("page_view", body.getString("event_type"))
        assertEquals("SkillsMaster", body.getString("screen_name"))
        assertEquals(42, body.getInt("user_id"))
        server.shutdown()
    }
}
