/*
 * Exercises the SDK's click-intercepting touch delegate installed on a real view: taps inside the
 * view are reported, taps on a view a registered guide targets are held until that guide's
 * animation-done command arrives, and the rest pass straight to an optional wrapped delegate.
 * setUp builds a fresh activity and clears the SDK's guides and reported clicks, so each test
 * starts with none. intercept installs the delegate, tap dispatches a down and up pair, and
 * animationDone sends the command on the SDK's event bus.
 */
package com.fennotra.news.pendo

import android.app.Activity
import android.graphics.Rect
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.TouchDelegate
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ScrollView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import sdk.pendo.io.ClickInterceptingTouchDelegate
import sdk.pendo.io.actions.ActivationManager
import sdk.pendo.io.actions.InsertCommand
import sdk.pendo.io.actions.InsertCommandsEventBus
import sdk.pendo.io.listeners.ActivityStateListener
import sdk.pendo.io.tracking.fragment.ViewClickReporter

@RunWith(RobolectricTestRunner::class)
class ClickInterceptingTouchDelegateTest {
    private lateinit var button: Button
    private lateinit var scroll: ScrollView
    /**
     * Counts real clicks on the button, which only happen once a tap reaches the view's own
     * handling.
     */
    private var clicks = 0
    /**
     * Actions seen by the wrapped delegate, in arrival order.
     */
    private val wrapped = mutableListOf<Int>()

    @Before
    fun setUp() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        button = Button(activity).apply { id = View.generateViewId(); setOnClickListener { clicks++ } }
        scroll = ScrollView(activity).apply { id = View.generateViewId() }
        activity.setContentView(FrameLayout(activity).apply {
            addView(button, FrameLayout.LayoutParams(200, 100))
            // The scroll view sits 300 pixels below the 100-pixel-high button, so the two do not
            // overlap.
            addView(scroll, FrameLayout.LayoutParams(200, 100).apply { topMargin = 300 })
        })
        shadowOf(Looper.getMainLooper()).idle()
        // The SDK is pointed at this activity before any tap.
        ActivityStateListener.getInstance().setCurrentActivity(activity)
        ActivationManager.clearGuides()
        ViewClickReporter.clearReportedClicks()
    }

    /**
     * The delegate is built with empty bounds; the inside and outside behaviour is what the tests
     * then observe.
     */
    private fun intercept(v: View, withDelegate: Boolean) = ClickInterceptingTouchDelegate(Rect(), v).also {
        if (withDelegate) it.setDelegate(object : TouchDelegate(Rect(), v) {
            // MutableList.add always returns true here, so the wrapped delegate claims every event
            // it gets.
            override fun onTouchEvent(event: MotionEvent): Boolean = wrapped.add(event.action)
        })
        v.touchDelegate = it
    }

    private fun tap(v: View, inside: Boolean = true) {
        val r = Rect().also { v.getGlobalVisibleRect(it) }
        // Outside taps land 5 pixels right of the view's visible edge, at the same height.
        val x = (if (inside) r.centerX() else r.right + 5).toFloat()
        val t = SystemClock.uptimeMillis()
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP))
            // Each event is recycled straight after dispatch, before any held tap is replayed.
            MotionEvent.obtain(t, t, action, x, r.centerY().toFloat(), 0).apply { v.dispatchTouchEvent(this); recycle() }
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun animationDone(guide: String) =
        InsertCommandsEventBus.getInstance().send(InsertCommand(InsertCommand.ACTION_ANIMATION_DONE, guide))

    // A tap inside the view is reported and, with no guide for it, passes to the wrapped delegate
    @Test
    fun tapIsReportedAndPassedOn() {
        intercept(button, withDelegate = true)
        tap(button)
        assertEquals(button.id, ViewClickReporter.getReportedClicks().single().getInt("id"))
        assertEquals(listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP), wrapped)
    }

    // A tap a guide handles is held until that guide's animation is done, then replayed (as it was, though recycled meanwhile)
    @Test
    fun guideClickHeldUntilAnimationDone() {
        // The guide targets the button by its id, so taps on the button are held.
        ActivationManager.registerGuide("g1", JSONObject().put("id", button.id))
        intercept(button, withDelegate = false)
        tap(button)
        // A second tap arrives while the first is held, yet only one click comes through once
        // released.
        tap(button)
        assertEquals(0, clicks)
        // A done command for another guide releases nothing.
        animationDone("other")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0, clicks)
        animationDone("g1")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, clicks)
        tap(button)
        assertEquals(1, clicks)
        // This time the replay happens without idling the looper.
        animationDone("g1")
        assertEquals(2, clicks)

        // With a wrapped delegate, the down passes through at once and only the up is held.
        intercept(button, withDelegate = true)
        tap(button)
        MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 0f, 0f, 0)
        assertEquals(listOf(MotionEvent.ACTION_DOWN), wrapped)
        animationDone("g1")
        assertEquals(listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP), wrapped)
    }

    // Taps outside the bounds and taps on scrolling containers are never held
    @Test
    fun outsideAndScrollViewPassThrough() {
        // This guide names no view id.
        ActivationManager.registerGuide("g1", JSONObject())
        intercept(button, withDelegate = true)
        tap(button, inside = false)
        assertEquals(listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP), wrapped)
        // Taps outside the bounds are not reported.
        assertTrue(ViewClickReporter.getReportedClicks().isEmpty())
        wrapped.clear()
        val r = Rect().also { scroll.getGlobalVisibleRect(it) }
        // The up goes straight to onTouchEvent; on a scroll view it passes through at once while
        // still being reported.
        intercept(scroll, withDelegate = true).onTouchEvent(
            MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, r.centerX().toFloat(), r.centerY().toFloat(), 0))
        assertEquals(listOf(MotionEvent.ACTION_UP), wrapped)
        assertEquals(scroll.id, ViewClickReporter.getReportedClicks().single().getInt("id"))
    }
}
