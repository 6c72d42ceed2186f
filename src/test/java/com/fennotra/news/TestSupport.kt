package com.fennotra.news

import android.os.Looper
import com.fennotra.news.api.VoxyApi
import com.fennotra.news.mixin.Interactors
import com.fennotra.news.mixin.Vars
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.robolectric.Shadows.shadowOf

/** A local mock server as the app's API: the base URL setting points the client at it. */
fun startMockApi(): MockWebServer {
    val server = MockWebServer()
    server.start()
    Vars.setBASE_URL(server.url("/").toString())
    Interactors.client = VoxyApi.getVoxyApi()
    return server
}

fun json(body: String, code: Int = 200): MockResponse =
    MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body)

/** Runs the main looper until [done] holds, for at most five seconds. */
fun waitFor(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 5000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}
