/*
 * Robolectric tests drive PreLoginActivity and the app singleton against a mock API. They check
 * three things: the stored language and connectivity events at app start, the onboarding pager's
 * analytics hits and sign-in routing, and the hidden server-URL dialog. Vars' URL settings and
 * Interactors.client are global, so the steps in serverSettingsDialog depend on what earlier steps
 * stored. A fresh activity is started whenever an earlier one has finished or new settings must
 * apply.
 */
package com.fennotra.news.signin

import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.view.View
import android.widget.EditText
import androidx.viewpager.widget.ViewPager
import com.fennotra.news.AppController
import com.fennotra.news.R
import com.fennotra.news.mixin.Interactors
import com.fennotra.news.mixin.RxBusSubscriber
import com.fennotra.news.mixin.Vars
import com.fennotra.news.model.InternetStateChanged
import com.fennotra.news.view.activity.PreLoginActivity
import com.fennotra.news.taken
import com.fennotra.news.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class OnboardingTest {
    /**
     * setup() runs the activity through create, start and resume, so its start-up requests and
     * views exist when this returns.
     */
    private fun start() = Robolectric.buildActivity(PreLoginActivity::class.java).setup().get()

    // App start applies the stored language, posts network changes on RxBus, sends page views to the event API
    @Test
    fun appStartAppliesLanguageWatchesNetworkAndSendsEvents() {
        val app = AppController.get()
        // The preference is stored before onCreate runs again so that start-up reads "fr" and
        // applies it to the default Locale.
        app.cacheManager.setLanguagePref("fr")
        app.onCreate()
        assertEquals("fr", Locale.getDefault().language)
        val got = mutableListOf<InternetStateChanged>()
        // The subscriber is registered before the broadcast so the single expected event is
        // collected into got.
        RxBusSubscriber().subscribe(InternetStateChanged::class) { got += it }
        // A disconnected Wi-Fi network becomes the active one, so the broadcast below must produce
        // exactly InternetStateChanged(false).
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED))
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        waitFor { got == listOf(InternetStateChanged(false)) }
        // The server handle is taken before start so the page-view event the activity posts can be
        // read back.
        val server = api()
        start()
        assertTrue(server.taken("/api/events").body.readUtf8().contains("\"screen_name\":\"PreLoginInfo"))
    }

    // 8 pages with landing and page events; Sign in opens LoginActivity or the auth URL; passwordless button
    @Test
    fun onboardingPagerEventsAndSignIn() {
        api()
        val a = start()
        val pager = a.findViewById<ViewPager>(R.id.view_pager)
        assertEquals(8, pager.adapter!!.count)
        (1..7).forEach { pager.setCurrentItem(it, false) }
        pager.setCurrentItem(0, false)
        // This is a lambda so each call re-reads the hits, extracting the ea= value up to the next
        // comma and skipping hits without one.
        val events = { gaHits().mapNotNull { Regex("ea=([^,]*)").find(it)?.groupValues?.get(1) } }
        // The test waits for at least seven hits before comparing, since the hits are recorded
        // asynchronously.
        waitFor { events().size >= 7 }
        assertEquals(listOf("FUE Landing Hit") + (2..6).map { "FUE Screen $it Hit" } + "FUE Screen 1 Hit", events())
        a.findViewById<View>(R.id.btn_sign_in).performClick()
        // With no auth URL set, Sign in opens LoginActivity and finishes the pre-login screen.
        assertEquals("com.fennotra.news.view.activity.LoginActivity", next(a).component!!.className)
        assertTrue(a.isFinishing)
        Vars.setOKTA_AUTH_URL("https://auth.example/login")
        val b = start()
        b.findViewById<View>(R.id.btn_sign_in).performClick()
        val web = next(b)
        assertEquals("https://auth.example/login?next=fennotra://news/login", web.dataString)
        assertTrue(web.flags and Intent.FLAG_ACTIVITY_NO_HISTORY != 0)
        val c = start()
        c.findViewById<View>(R.id.btn_passwordless_sign_in).performClick()
        assertEquals("com.fennotra.news.view.activity.PasswordlessSignInActivity", next(c).component!!.className)
    }

    // URL rule: hidden on defaults; 8 logo taps apply; OK normalises the URL and moves the client; Cancel restores
    @Test
    fun serverSettingsDialog() {
        val server = api()
        // Clearing BASE_URL puts the app on its defaults, which is the case where the dialog
        // starts hidden.
        Vars.setBASE_URL(null)
        val a = start()
        val dialog = a.findViewById<View>(R.id.url_dialog)
        val base = a.findViewById<EditText>(R.id.base_url_edit)
        val ok = a.findViewById<View>(R.id.ok)
        assertEquals(View.GONE, dialog.visibility)
        repeat(8) { a.findViewById<View>(R.id.logo).performClick() }
        assertEquals(View.VISIBLE, dialog.visibility)
        // This is polled because the stage URLs are stored after the taps return.
        waitFor { Vars.getOKTA_AUTH_URL() == "https://web-stage.app-host.example/v2/#/login" }
        assertEquals("https://web-stage.app-host.example/", Vars.getBASE_URL())
        for ((typed, stored) in listOf("h.example" to "https://h.example/", "http://h.example/x" to "http://h.example/x/",
                "https://h.example/" to "https://h.example/", server.url("/root").toString() to server.url("/root/").toString())) {
            base.setText(typed)
            ok.performClick()
            waitFor { Vars.getBASE_URL() == stored }
        }
        // A real call through the client proves it was rebuilt for the last stored URL, because
        // the request lands under /root/.
        Interactors.client.getFeatures().execute()
        server.taken("/root/api/features")
        // A new activity opens with the dialog already visible while a non-default URL is stored.
        assertEquals(View.VISIBLE, start().findViewById<View>(R.id.url_dialog).visibility)
        // The current client is kept so the test can confirm that Cancel replaces it.
        val client = Interactors.client
        a.findViewById<View>(R.id.cancel).performClick()
        waitFor { dialog.visibility == View.GONE }
        assertEquals("https://android.api.example/", Vars.getBASE_URL())
        assertEquals("", Vars.getOKTA_AUTH_URL())
        assertNotSame(client, Interactors.client)
    }
}
