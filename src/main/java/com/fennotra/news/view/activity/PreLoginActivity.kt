/*
 * Landing screen shown before login, with a pager of info pages, a sign-in button and an optional
 * passwordless sign-in button. Sign-in opens the web auth URL in the in-app browser with a
 * callback into this app, or opens the native LoginActivity when that URL is empty. Either way
 * this screen then finishes. An analytics event is sent when the screen is created and when any of
 * pages 0 to 5 is selected. A build flag sets the page count, and Google Play services are checked
 * on every resume.
 */
package com.fennotra.news.view.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager

import com.fennotra.news.BuildConfig
import com.fennotra.news.R
import com.fennotra.news.mixin.Utility
import com.fennotra.news.mixin.Vars
import com.fennotra.news.mixin.inAppBrowser
import com.fennotra.news.view.fragment.PreLoginInfoFragment

import org.jetbrains.anko.sdk27.coroutines.onClick
import org.jetbrains.anko.support.v4.onPageChangeListener

class PreLoginActivity : ActionBarFragmentActivity() {

    private lateinit var mViewPager: ViewPager
    private lateinit var passwordlessSigninButton: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_prelogin)

        mViewPager = findViewById(R.id.view_pager)

        mViewPager = this.findViewById(R.id.view_pager)
        this.findViewById<View>(R.id.btn_sign_in).setOnClickListener {
            val url = Vars.getOKTA_AUTH_URL()
            // A non-empty auth URL opens the in-app browser. An empty one falls back to the native
            // LoginActivity.
            if (url!!.isNotEmpty()) {
                val callbackUrl = "${getString(R.string.appScheme)}://${getString(R.string.appHost)}/login"
                // FLAG_ACTIVITY_NO_HISTORY keeps the opened browser activity out of the back stack
                // once the user leaves it.
                inAppBrowser(this@PreLoginActivity, "$url?next=$callbackUrl", Intent.FLAG_ACTIVITY_NO_HISTORY)
            } else {
                val login = Intent(this@PreLoginActivity, LoginActivity::class.java)
                this@PreLoginActivity.startActivity(login)
            }
            // Runs after both branches, so this screen is closed whichever login path is taken.
            this@PreLoginActivity.finish()
        }
        passwordlessSigninButton = findViewById(R.id.btn_passwordless_sign_in)
        // When the flag is off, GONE hides the button and also removes its space from the layout.
        if(BuildConfig.useMobileLoginLink) {
            passwordlessSigninButton.onClick {
                val intent = Intent(this@PreLoginActivity, PasswordlessSignInActivity::class.java)
                startActivity(intent)
                finish()
            }
        } else {
            passwordlessSigninButton.visibility = View.GONE
        }


        createGoogleAnalyticsEvent("Onboarding", "FUE Landing Hit", "FUE Landing Hit")

        mViewPager.adapter = ViewPagerAdapter(supportFragmentManager)

        mViewPager.onPageChangeListener {
            onPageScrolled { position, positionOffset, positionOffsetPixels ->

            }
            onPageScrollStateChanged { state ->

            }
            // Only positions 0 to 5 send an event; with 8 pages, positions 6 and 7 match no branch
            // and send nothing.
            onPageSelected { pos ->
                val eventCategory = "Onboarding"
                when (pos) {
                    0 -> createGoogleAnalyticsEvent(eventCategory, "FUE Screen 1 Hit", "FUE Screen 1 Hit")
                    1 -> createGoogleAnalyticsEvent(eventCategory, "FUE Screen 2 Hit", "FUE Screen 2 Hit")
                    2 -> createGoogleAnalyticsEvent(eventCategory, "FUE Screen 3 Hit", "FUE Screen 3 Hit")
                    3 -> createGoogleAnalyticsEvent(eventCategory, "FUE Screen 4 Hit", "FUE Screen 4 Hit")
                    4 -> createGoogleAnalyticsEvent(eventCategory, "FUE Screen 5 Hit", "FUE Screen 5 Hit")
                    5 -> createGoogleAnalyticsEvent(eventCategory, "FUE Screen 6 Hit", "FUE Screen 6 Hit")
                }
            }
        }
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A RESULT_OK for request code 33 closes this screen; every result is still passed to
        // super.
        if (requestCode == 33 && resultCode == Activity.RESULT_OK) {
            finish()
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onResume() {
        super.onResume()
        Utility.checkGooglePlayServices(this)
    }

    /**
     * With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, only the visible page's fragment is resumed, and
     * neighbouring pages stay started.
     */
    inner class ViewPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
        /**
         * FragmentPagerAdapter calls this only when the manager has no fragment yet for the
         * position, so each page gets its index through its arguments.
         */
        override fun getItem(position: Int): Fragment {
            val bundle = Bundle().apply {
                putInt(PreLoginInfoFragment.KEY_PAGER_INDEX, position)
            }
            return PreLoginInfoFragment().apply {
                arguments = bundle
            }
        }

        override fun getCount(): Int {
            // 8 pages when scrolling is allowed; otherwise 1, so only the first info page is
            // shown.
            return if (BuildConfig.allowPreLoginScroll) 8 else 1
        }
    }
}
