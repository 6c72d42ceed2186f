/*
 * Robolectric tests of the account-state properties on AppController, all derived from the
 * Preferences held by cacheManager: trial and premium flags, days remaining, the analytics status
 * string, the feature ban and cobranding. day(d) formats today plus d days as yyyy-MM-dd, the
 * format the expiration fields take, so the cases stay relative to the run date. The tests also
 * cover the preferences setter and setLanguage switching the default Locale, and logout clearing
 * the lesson store, the cache, the server settings and the Facebook session.
 */
package com.fennotra.news.signin

import com.facebook.AccessToken
import com.facebook.AccessTokenSource
import com.fennotra.news.AppController
import com.fennotra.news.mixin.Vars
import com.fennotra.news.model.Cobranding
import com.fennotra.news.model.Group
import com.fennotra.news.model.Preferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class AccountStateTest {
    private val app get() = AppController.get()
    private fun day(d: Int) = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Calendar.getInstance().apply { add(Calendar.DATE, d) }.time)

    // Account state from the stored preferences; the setter stores and switches language; setLanguage
    @Test
    fun accountStateFromStoredPreferences() {
        // The trial ends 3 days out with no premium date: trial active, not premium, lessons open,
        // 3 days left. Disabling compare_page sets compareBan, and a group with cobranding sets
        // isCobranded.
        app.cacheManager.setPreferences(Preferences(trialExpiration = day(3), disabledFeatures = listOf("compare_page"),
            groups = listOf(Group(cobranding = Cobranding("Acme")))))
        assertTrue(app.isActiveTrial)
        assertFalse(app.isPremium)
        assertTrue(app.canAccessLessons)
        assertEquals(3, app.daysRemaining)
        assertEquals("on-trial", app.gaStatus)
        assertTrue(app.compareBan)
        assertTrue(app.isCobranded)
        assertEquals("voxyrecurring_google_201709", app.subscriptionProduct.productCode)
        val p = Preferences(userId = 7, lang = mapOf("native" to "de"), premiumExpiration = day(1))
        // The setter stores p in cacheManager and switches both the default Locale and localePref
        // to its native language, de.
        app.preferences = p
        assertEquals(p, app.cacheManager.preferences)
        assertEquals("de", Locale.getDefault().language)
        assertEquals("de", app.cacheManager.localePref)
        assertEquals("subscriber", app.gaStatus)
        // The new preferences list no disabled features or groups, so both flags turn false.
        assertFalse(app.compareBan || app.isCobranded)
        app.setLanguage("it")
        assertEquals("it", app.cacheManager.localePref)
        assertEquals("it", Locale.getDefault().language)
    }

    // Logout clears the lesson store, the cache, the server settings and the Facebook session
    @Test
    fun logoutClearsEverything() {
        // One raw lesson JSON in the lessons shared preferences is enough for getLessons to count
        // it.
        app.getSharedPreferences("lessons", 0).edit().putString("l1", """{"id":"l1","title":"t","type":"ArticleResource"}""").commit()
        assertEquals(1, app.dataHelper.getLessons().size)
        app.cacheManager.userToken = "tok"
        Vars.setBASE_URL("https://x.example/")
        Vars.setOKTA_AUTH_URL("https://a.example/")
        AccessToken.setCurrentAccessToken(AccessToken("fb", "1234567890", "u", null, null, null, AccessTokenSource.WEB_VIEW, null, null, null))
        app.logout()
        assertTrue(app.dataHelper.getLessons().isEmpty())
        assertEquals("", app.cacheManager.userToken)
        assertEquals("https://android.api.example/", Vars.getBASE_URL())
        assertEquals("", Vars.getOKTA_AUTH_URL())
        assertNull(AccessToken.getCurrentAccessToken())
    }

    // Rules: a date equal to today, past or unparsable is expired; days remaining rounds up, never below 0
    @Test
    fun expiryAndDaysRemaining() {
        // Each pair is a date and its expected days left. Today and past dates give 0, an
        // unparsable string or null also gives 0, and day(1) gives 1 even late in the day, so a
        // partial day rounds up.
        for ((date, days) in listOf(day(-2) to 0, day(0) to 0, day(1) to 1, day(2) to 2, "soon" to 0, null to 0)) {
            app.preferences = Preferences(trialExpiration = date)
            // The date is the assertion message, so a failure names its case.
            assertEquals(date, days > 0, app.isActiveTrial)
            assertEquals(date, days, app.daysRemaining)
            app.preferences = Preferences(premiumExpiration = date)
            assertEquals(date, days > 0, app.isPremium)
            // premiumTrialExpiration gates canAccessLessons. With a userId, gaStatus is subscriber
            // while that date is valid and outside-trial otherwise; empty preferences give not
            // registered.
            app.preferences = Preferences(userId = 1, premiumTrialExpiration = date)
            assertEquals(date, days > 0, app.canAccessLessons)
            assertEquals(date, if (days > 0) "subscriber" else "outside-trial", app.gaStatus)
        }
        app.preferences = Preferences()
        assertEquals("not registered", app.gaStatus)
    }
}
