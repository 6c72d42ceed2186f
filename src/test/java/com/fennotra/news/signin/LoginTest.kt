/*
 * Robolectric tests of the sign-in screens: LoginActivity with email, deep link and Facebook
 * sign-in, the routing after sign-in, FueActivity's finish, and PasswordlessSignInActivity. Each
 * scenario starts a mock API through api, which maps request paths with the query removed to
 * canned responses and answers everything else with an empty JSON object, so a test names only the
 * routes it needs. next waits for the Intent an activity starts and returns it. gaHits reads
 * Google Analytics dry-run log lines, and reg builds the login reply with optional extra fields
 * spliced into its JSON.
 */
package com.fennotra.news.signin

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Parcelable
import android.view.View
import android.view.inputmethod.EditorInfo
import com.facebook.AccessToken
import com.facebook.AccessTokenSource
import com.facebook.internal.CallbackManagerImpl
import com.facebook.login.DefaultAudience
import com.facebook.login.LoginBehavior
import com.fennotra.news.AppController
import com.fennotra.news.R
import com.fennotra.news.json
import com.fennotra.news.mixin.Vars
import com.fennotra.news.startMockApi
import com.fennotra.news.taken
import com.fennotra.news.view.activity.ActionBarFragmentActivity.Companion.TAG_LOADING_DIALOG
import com.fennotra.news.view.activity.ActionBarFragmentActivity.Companion.TAG_VPA_POPUP
import com.fennotra.news.view.activity.FueActivity
import com.fennotra.news.view.activity.GuideActivity
import com.fennotra.news.view.activity.LoginActivity
import com.fennotra.news.view.activity.PasswordlessSignInActivity
import com.fennotra.news.view.fragment.VpaPopupFragment
import com.fennotra.news.waitFor
import com.google.android.gms.analytics.GoogleAnalytics
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

/**
 * Clears the OKTA auth URL and puts Google Analytics into dry run, so hits are logged rather than
 * sent and gaHits can read them.
 */
fun api(vararg routes: Pair<String, MockResponse>): MockWebServer = startMockApi().apply {
    Vars.setOKTA_AUTH_URL(null)
    GoogleAnalytics.getInstance(AppController.get()).setDryRun(true)
    dispatcher = object : Dispatcher() {
        // toMap keeps the last response for a repeated path; cutting the query lets a path with
        // parameters match its route.
        override fun dispatch(r: RecordedRequest) = routes.toMap()[r.path.substringBefore('?')] ?: json("{}")
    }
}

/**
 * peekNextStartedActivity only looks, and nextStartedActivity then consumes, so each call returns
 * each started Intent once.
 */
fun next(a: Activity): Intent { waitFor { shadowOf(a).peekNextStartedActivity() != null }; return shadowOf(a).nextStartedActivity }

/**
 * In dry run each hit is logged under the GAv4 tag; only those hit lines are kept.
 */
fun gaHits() = ShadowLog.getLogsForTag("GAv4").map { it.msg }.filter { "Would have sent hit" in it }

/**
 * extra is appended after the token field, so it must begin with a comma, as the needs_analysis
 * and fue fragments below do.
 */
fun reg(extra: String = "") = json("""{"prefs":{"user_id":7,"email":"a@b.example"},"token":"tok"$extra}""")

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    private fun start(i: Intent? = null) = Robolectric.buildActivity(LoginActivity::class.java, i).setup().get()
    // Fills both fields and clicks sign in, returning the activity for chaining.
    private fun signIn(a: LoginActivity) = a.apply { mUserEmailText.setText("a@b.example"); mUserPasswordText.setText("pw"); mSignInButton.performClick() }

    // Enabled with both fields, IME Go signs in, account stored (not the password), loading dialog, GuideActivity with refresh requests
    @Test
    fun emailSignInStoresAccountAndOpensGuide() {
        // preferences fails with 500, yet the flow still reaches GuideActivity, so that refresh
        // failure does not stop sign-in.
        val server = api("/api/login" to reg(), "/api/preferences" to json("{}", 500))
        val a = start()
        a.mUserEmailText.setText("a@b.example")
        // The button stays disabled until both email and password are filled.
        assertFalse(a.mSignInButton.isEnabled)
        a.mUserPasswordText.setText("pw")
        assertTrue(a.mSignInButton.isEnabled)
        // IME Go on the password field signs in just as the button does.
        a.mUserPasswordText.onEditorAction(EditorInfo.IME_ACTION_GO)
        // Commits the loading dialog's transaction so it can be found by tag.
        a.supportFragmentManager.executePendingTransactions()
        assertTrue(a.supportFragmentManager.findFragmentByTag(TAG_LOADING_DIALOG) != null)
        assertEquals("com.fennotra.news.view.activity.GuideActivity", next(a).component!!.className)
        assertNull(a.supportFragmentManager.findFragmentByTag(TAG_LOADING_DIALOG))
        // The form body is URL-encoded, so @ becomes %40; startsWith lets further fields follow.
        val body = server.taken("/api/login").body.readUtf8()
        assertTrue(body, body.startsWith("email=a%40b.example&password=pw&auth_api_key=YOUR_API_KEY"))
        val refresh = arrayOf("/api/vpa/only", "/api/vpa/required", "/api/preferences", "/api/user", "/api/features")
        // Five takes, each matching any refresh path; five distinct paths in the set means each
        // was requested once, in any order.
        assertEquals(refresh.toSet(), List(5) { server.taken(*refresh).path }.toSet())
        val cache = AppController.get().cacheManager
        // The stored user data keeps an empty password, never the typed one.
        assertEquals("", cache.getUserData()!!.pass)
        assertEquals("a@b.example", cache.preferences!!.email)
        assertEquals("tok", cache.userToken)
        assertEquals(7, cache.getUserId())
        waitFor { gaHits().any { "ea=Reach Login" in it } }
    }

    // Rule: 401 shows invalid credentials; any other failure, with or without a reply, or of the must-take check, failed to connect
    @Test
    fun signInErrorsSplitOn401() {
        // 401 maps to invalidCreds and 500 to failedToConnect; each case uses a fresh server and
        // activity and resets the toast.
        for ((resp, msg) in listOf(json("{}", 401) to R.string.invalidCreds, json("{}", 500) to R.string.failedToConnect)) {
            api("/api/login" to resp)
            val a = signIn(start())
            waitFor { ShadowToast.getTextOfLatestToast() == a.getString(msg) }
            assertNull(a.supportFragmentManager.findFragmentByTag(TAG_LOADING_DIALOG))
            ShadowToast.reset()
        }
        // Login succeeds, but the vpa/required check fails, which also ends in failedToConnect.
        api("/api/login" to reg(), "/api/vpa/required" to json("{}", 500))
        val m = signIn(start())
        waitFor { ShadowToast.getTextOfLatestToast() == m.getString(R.string.failedToConnect) }
        ShadowToast.reset()
        // With the server shut down, the request gets no reply at all.
        api().shutdown()
        val a = signIn(start())
        waitFor { ShadowToast.getTextOfLatestToast() == a.getString(R.string.failedToConnect) }
    }

    // Rule: routing after sign-in by vpa-only, must-take-vpa, needs analysis module (all complete: the last), FUE
    @Test
    fun signInRoutes() {
        api("/api/login" to reg(), "/api/vpa/only" to json("""{"is_vpa_only":true}"""))
        signIn(start())
        // A vpa-only account gets an Access Denied alert instead of a new screen.
        waitFor { ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).title == "Access Denied" } == true }
        api("/api/login" to reg(), "/api/vpa/required" to json("""{"must_take_vpa":true}"""))
        val v = signIn(start())
        waitFor { v.supportFragmentManager.findFragmentByTag(TAG_VPA_POPUP) is VpaPopupFragment }
        // Needs analysis is enabled with ids 42 and 5; the first, 42, is the one cached.
        val na = ""","needs_analysis":{"is_na_enabled":true,"id":[42,5]}"""
        // done counts how many of modules 1 to 3 are complete: 0 opens orientation, 1 the tab
        // screen, and both 2 and 3 PersonalizingActivity, so all complete routes to the last
        // screen.
        for ((done, screen) in listOf(0 to "NeedsAnalysisOrientationActivity", 1 to "NeedsAnalysisTabActivity", 2 to "PersonalizingActivity", 3 to "PersonalizingActivity")) {
            // For done = 1 this marks module 1 complete and modules 2 and 3 incomplete.
            val mods = (1..3).joinToString(",") { """{"is_complete":${it <= done},"module":{"id":$it}}""" }
            api("/api/login" to reg(na), "/api/needs-analysis/progress" to json("""{"module_progresses":[$mods]}"""))
            assertEquals("com.fennotra.news.view.needsAnalysis.$screen", next(signIn(start())).component!!.className)
            assertEquals(42, AppController.get().cacheManager.needsAnalysisId)
        }
        // Without needs analysis, a fue object routes to FueActivity and its id is cached.
        api("/api/login" to reg(""","fue":{"id":3,"steps":["a"]}"""))
        assertEquals("com.fennotra.news.view.activity.FueActivity", next(signIn(start())).component!!.className)
        assertEquals(3, AppController.get().cacheManager.fue.id)
    }

    // An auth_token link in the data or the differentDeeplink extra signs in, cover shown; the extra's page is browsed
    @Test
    fun deepLinkSignsInWithAuthToken() {
        val server = api("/api/login" to reg())
        // An auth_token in the data URI signs in at once with the cover shown, without any field
        // input.
        val a = start(Intent(Intent.ACTION_VIEW, Uri.parse("fennotra://news/login?auth_token=abc")))
        assertEquals(View.VISIBLE, a.loginCover.visibility)
        assertTrue(server.taken("/api/login").body.readUtf8().contains("auth_token=abc&"))
        next(a)
        // The URL given to newInstance supplies the token for sign-in, and the same URL without
        // its query is opened afterwards.
        val b = start(LoginActivity.newInstance(AppController.get(), "https://web.example/page?auth_token=def"))
        assertTrue(server.taken("/api/login").body.readUtf8().contains("auth_token=def&"))
        assertEquals("https://web.example/page", next(b).dataString)
    }

    // Rule: a first-use sign-in's Finish requests the account data and opens the deep link kept at sign-in, once; else the guide
    @Test
    fun fueFinishOpensKeptDeepLink() {
        val server = api("/api/login" to reg(""","fue":{"id":3,"steps":["a"]}"""))
        val refresh = arrayOf("/api/preferences", "/api/user", "/api/features")
        // A null link means a plain email sign-in, which ends at GuideActivity.
        for (link in listOf("https://web.example/lesson/5", null)) {
            val login = if (link == null) signIn(start()) else start(LoginActivity.newInstance(AppController.get(), "$link?auth_token=def"))
            val fue = Robolectric.buildActivity(FueActivity::class.java, next(login)).setup().get()
            fue.findViewById<View>(R.id.btn_fue_finish).performClick()
            // The started Intent is compared by its data when it has any, otherwise by class name.
            assertEquals(link ?: GuideActivity::class.java.name, next(fue).let { it.dataString ?: it.component!!.className })
            // Finish requests preferences, user and features once each per case.
            assertEquals(refresh.toSet(), List(3) { server.taken(*refresh).path }.toSet())
        }
    }

    // The Facebook SDK's login result reaches onSuccess and signs in with its token
    @Test
    fun facebookResultSignsIn() {
        val server = api("/api/login" to reg())
        val a = start()
        val token = AccessToken("fbtok", "1234567890", "u1", listOf("email"), null, null, AccessTokenSource.FACEBOOK_APPLICATION_WEB, null, null, null)
        // LoginClient Request and Result are reached by reflection: the six-argument constructor
        // builds a request, and createTokenResult wraps the token into the Parcelable result.
        val reqClass = Class.forName("com.facebook.login.LoginClient\$Request")
        val req = reqClass.declaredConstructors.first { it.parameterCount == 6 }.apply { isAccessible = true }
            .newInstance(LoginBehavior.NATIVE_WITH_FALLBACK, setOf("email"), DefaultAudience.FRIENDS, "rerequest", "1234567890", "id1")
        val result = Class.forName("com.facebook.login.LoginClient\$Result").getDeclaredMethod("createTokenResult", reqClass, AccessToken::class.java)
            .apply { isAccessible = true }.invoke(null, req, token) as Parcelable
        // Delivered as an activity result with the Facebook login request code and the
        // LoginFragment result key.
        a.onActivityResult(CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode(), Activity.RESULT_OK,
            Intent().putExtra("com.facebook.LoginFragment:Result", result))
        // The SDK token reaches the login body as facebook_token.
        assertTrue(server.taken("/api/login").body.readUtf8().contains("facebook_token=fbtok&"))
        waitFor { gaHits().any { "ec=facebook_login" in it } }
    }

    // Passwordless: missing-email toast, 404 not found, 200 sent and closes, back/up to onboarding
    @Test
    fun passwordlessSignIn() {
        val server = api("/api/passwordless" to json("{}", 404))
        val a = Robolectric.buildActivity(PasswordlessSignInActivity::class.java).setup().get()
        val button = a.findViewById<View>(R.id.btn_passwordless_sign_in)
        // Empty email: only the missing-email toast.
        button.performClick()
        assertEquals(a.getString(R.string.fui_missing_email_address), ShadowToast.getTextOfLatestToast())
        a.mUserEmailText!!.setText("a@b.example")
        button.performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == a.getString(R.string.emailNotFound) }
        // The body carries just the URL-encoded email.
        assertEquals("email=a%40b.example", server.taken("/api/passwordless").body.readUtf8())
        assertFalse(a.isFinishing)
        // Swaps the server for one answering 200; the same activity then shows the sent toast and
        // finishes.
        api("/api/passwordless" to json("{}"))
        button.performClick()
        waitFor { a.isFinishing }
        assertEquals(a.getString(R.string.passwordlessSignInSent), ShadowToast.getTextOfLatestToast())
        // Both system back and the home/up menu item open PreLoginActivity and finish the screen.
        for (back in listOf(true, false)) {
            val b = Robolectric.buildActivity(PasswordlessSignInActivity::class.java).setup().get()
            if (back) b.onBackPressed() else b.onOptionsItemSelected(RoboMenuItem(android.R.id.home))
            assertEquals("com.fennotra.news.view.activity.PreLoginActivity", shadowOf(b).nextStartedActivity.component!!.className)
            assertTrue(b.isFinishing)
        }
    }
}
