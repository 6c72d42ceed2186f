/*
 * Checks the app's start under Robolectric. It checks that the default Realm configuration is
 * named voxy-realm and that the cache manager and data helper exist. It then launches
 * PreLoginActivity and expects an eight-page onboarding pager, opened on the first page, with the
 * logo shown.
 */
package com.fennotra.news

import android.view.View
import androidx.viewpager.widget.ViewPager
import com.fennotra.news.view.activity.PreLoginActivity
import io.realm.Realm
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    @Test
    fun launcherShowsTheFirstOnboardingPage() {
        val app = AppController.get()
        assertEquals("voxy-realm", Realm.getDefaultInstance().configuration.name)
        assertNotNull(app.cacheManager)
        assertNotNull(app.dataHelper)

        // setup() runs the activity through create, start and resume, so the pager and logo are
        // laid out before the checks.
        val activity = Robolectric.buildActivity(PreLoginActivity::class.java).setup().get()
        val pager = activity.findViewById<ViewPager>(R.id.view_pager)
        assertEquals(8, pager.adapter!!.count)
        assertEquals(0, pager.currentItem)
        assertTrue(activity.findViewById<View>(R.id.logo).isShown)
    }
}
