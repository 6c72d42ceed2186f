/*
 * Walks the start flow one screen at a time and prints each screen's visible texts and fields. It
 * goes from onboarding through an optional server override taken from the api.url property, then
 * sign-in, to the guide, whose menu titles it prints. Each next activity is built from the intent
 * the previous one started, so its extras carry over.
 */
package com.fennotra.news

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.fennotra.news.mixin.Vars
import com.fennotra.news.view.activity.GuideActivity
import com.fennotra.news.view.activity.LoginActivity
import com.fennotra.news.view.activity.PreLoginActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenu

/**
 * The app's start under Robolectric (run by start.sh, not by the test suite): the launcher, the
 * server setting pointed at the API stand-in, and a sign-in that lands on the guide.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {

    @Test
    fun start() {
        val onboarding = Robolectric.buildActivity(PreLoginActivity::class.java).setup().get()
        show("Onboarding", onboarding)
        System.getProperty("api.url")?.let { url ->
            onboarding.findViewById<EditText>(R.id.base_url_edit).setText(url)
            // The second URL field is cleared so that only the base URL is set for this run.
            onboarding.findViewById<EditText>(R.id.okta_url_edit).setText("")
            // The run relies on eight logo taps applying the entered URL; waitFor then runs the
            // main looper until Vars reports it, or fails after five seconds.
            repeat(8) { onboarding.findViewById<View>(R.id.logo).performClick() }
            waitFor { Vars.getBASE_URL() == url }
            println("Server setting: ${Vars.getBASE_URL()}")
        }
        onboarding.findViewById<View>(R.id.btn_sign_in).performClick()
        // The intent the sign-in click started becomes the LoginActivity's launch intent.
        val login = Robolectric.buildActivity(LoginActivity::class.java, shadowOf(onboarding).nextStartedActivity).setup().get()
        // The credentials come from system properties, with built-in values when none are set.
        login.findViewById<EditText>(R.id.atxt_user_email).setText(System.getProperty("app.email", "demo@example.com"))
        login.findViewById<EditText>(R.id.etxt_user_password).setText(System.getProperty("app.password", "demo1234"))
        show("Sign in", login)
        login.findViewById<Button>(R.id.btn_sign_in).performClick()
        var next: android.content.Intent? = null
        // Polls until login starts another activity or finishes; the captured intent then launches
        // the guide.
        waitFor { next = shadowOf(login).nextStartedActivity; next != null || login.isFinishing }
        val guide = Robolectric.buildActivity(GuideActivity::class.java, next).setup().get()
        show("Guide", guide)
        val menu = RoboMenu(guide)
        // Fills a RoboMenu through the guide's own onCreateOptionsMenu so its item titles can be
        // printed, joined by " | ".
        guide.onCreateOptionsMenu(menu)
        println("Menu: " + (0 until menu.size()).joinToString(" | ") { menu.getItem(it).title })
    }

    private fun show(name: String, activity: Activity) {
        println("== $name (${activity.title}) ==")
        // Depth-first walk that skips hidden views and their children; EditText is tested first
        // because it is also a TextView, and an empty field prints its hint in brackets.
        fun walk(v: View) {
            if (!v.isShown) return
            if (v is EditText) println("[${v.text.ifEmpty { v.hint ?: "" }}]")
            else if (v is TextView && v.text.isNotBlank()) println(v.text)
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(activity.window.decorView)
    }
}
