package com.fennotra.news

import android.os.Looper
import com.fennotra.news.api.VoxyApi
import com.fennotra.news.mixin.Interactors
import com.fennotra.news.mixin.Vars
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.QueueDispatcher
import okhttp3.mockwebserver.RecordedRequest
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeUnit

/** A local mock server as the app's API: the base URL setting points the client at it. */
fun startMockApi(): MockWebServer {
    val server = MockWebServer()
    // Page views are sent late, perhaps from an earlier test's screens: they take no queued answer
    server.dispatcher = object : QueueDispatcher() {
        override fun dispatch(request: RecordedRequest) = if (request.path == "/api/events") MockResponse() else super.dispatch(request)
    }
    server.start()
    Vars.setBASE_URL(server.url("/").toString())
    Interactors.client = VoxyApi.getVoxyApi()
    return server
}

/** Takes the requests to [path] that [this] got, once there are [atLeast] (the main looper runs meanwhile); others, page views too, are passed over. */
fun MockWebServer.requestsTo(path: String, atLeast: Int = 0): List<RecordedRequest> {
    val got = mutableListOf<RecordedRequest>()
    waitFor { generateSequence { takeRequest(0, TimeUnit.SECONDS) }.filterTo(got) { it.path.startsWith(path) }.size >= atLeast }
    return got
}

/** The next request to a path that starts with one of [paths] (five seconds at most each); others, page views too, are passed over. */
fun MockWebServer.taken(vararg paths: String): RecordedRequest {
    while (true) {
        val r = takeRequest(5, TimeUnit.SECONDS) ?: error("no request ${paths.joinToString()}")
        if (paths.any { r.path.startsWith(it) }) return r
    }
}

fun json(body: String, code: Int = 200): MockResponse =
    MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body)

/** Runs the main looper until [done] holds, for at most five seconds. */
/** Runs the main looper for half a second of real time: room for an answer that shows nothing to arrive. */
fun settle() = repeat(50) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }

fun waitFor(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 5000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}
