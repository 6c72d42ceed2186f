/*
 * Robolectric tests of TooltipAction. Each test builds an action from name/value property pairs,
 * an optional duration and a show delay. It runs runInsert against a TextView anchor laid out in a
 * real Activity, then inspects the tooltip that the TooltipManager singleton keeps under the
 * command's id. setUp registers the activity with ActivityStateListener and empties the event
 * tracker and the parameter-injector records, so each test's event assertions start from nothing.
 * Tooltips appear through the main looper, so tests idle it (or advance its clock for delays)
 * before checking isShowing. Tests hide their ids at the end because the manager is a static
 * instance.
 */
package com.fennotra.news.pendo

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import external.sdk.pendo.io.tooltip.TooltipManager
import external.sdk.pendo.io.tooltip.TooltipManager.TooltipPosition
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import sdk.pendo.io.actions.InsertCommandParameterInjector
import sdk.pendo.io.actions.configurations.InsertTypeValue
import sdk.pendo.io.analytics.GuideEventTracker
import sdk.pendo.io.analytics.GuideEventType
import sdk.pendo.io.analytics.InsertCommand2
import sdk.pendo.io.analytics.InsertCommand2.InsertErrorReason
import sdk.pendo.io.listeners.ActivityStateListener
import sdk.pendo.io.utilities.ViewUtils
import sdk.pendo.io.views.custom.TooltipAction
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class TooltipActionTest {
    /**
     * Rebuilt in setUp for each test, sized 200 by 100 px inside a FrameLayout.
     */
    private lateinit var anchor: TextView
    /**
     * A getter, not a stored value, so each use asks TooltipManager.getInstance() afresh.
     */
    private val manager get() = TooltipManager.getInstance()

    @Before
    fun setUp() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        anchor = TextView(activity).apply { text = "anchor" }
        activity.setContentView(FrameLayout(activity).apply { addView(anchor, FrameLayout.LayoutParams(200, 100)) })
        // Runs the work posted by setContentView before the anchor is handed to any action.
        idle()
        ActivityStateListener.getInstance().setCurrentActivity(activity)
        // Both stores hold state across tests; the assertions below expect exact contents, such as
        // an empty event list or a single record.
        GuideEventTracker.clearTrackedEvents()
        InsertCommandParameterInjector.getInstance().clearRecords()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * The pairs become a JsonArray of objects with name and value properties; a given duration is
     * wrapped in InsertTypeValue, otherwise null is passed, and delay defaults to 0.
     */
    private fun action(vararg props: Pair<String, String>, duration: Long? = null, delay: Long = 0) =
        TooltipAction(JsonArray().apply {
            props.forEach { (k, v) -> add(JsonObject().apply { addProperty("name", k); addProperty("value", v) }) }
        }, duration?.let { InsertTypeValue(it) }, delay)

    // A visible view gets a tooltip built from the element's properties; the same id is left alone
    @Test
    fun visibleViewShowsTooltip() {
        // Duration 5 is expected to become a 5000 ms close timeout.
        val action = action("position" to "bottom", "text" to "Tap here", "background" to "#112233",
            "textSize" to "14.6", "textDirection" to "rtl", duration = 5)
        // True means a tooltip was created for a visible anchor.
        assertTrue(action.runInsert(InsertCommand2("t1"), anchor))
        idle()
        val tip = manager.getTooltip("t1")
        assertTrue(tip.isShowing)
        assertSame(anchor, tip.anchor)
        assertEquals(TooltipPosition.BOTTOM, tip.position)
        assertEquals(TooltipManager.CloseTrigger.TouchOutside, tip.closeTrigger)
        assertEquals(5000, tip.closeTimeoutMs)
        // The maximum width is TOOLTIP_MAX_WIDTH in dp converted to pixels.
        assertEquals(ViewUtils.dpToPx(TooltipAction.TOOLTIP_MAX_WIDTH), tip.maxWidth)
        val content = tip.popupWindow.contentView as TextView
        assertEquals("Tap here", content.text.toString())
        assertEquals(View.TEXT_DIRECTION_RTL, content.rawTextDirection)
        // 14.6 is expected as 15, so the size is rounded rather than truncated, and it is applied
        // in sp: the pixel size is 15 times scaledDensity.
        assertEquals(15f * anchor.resources.displayMetrics.scaledDensity, content.textSize, 0.01f)

        // A second action under the existing id t1 returns false, leaves the first tooltip in
        // place and records no not-displayed event.
        assertFalse(action("text" to "other").runInsert(InsertCommand2("t1"), anchor))
        assertSame(tip, manager.getTooltip("t1"))
        assertTrue(GuideEventTracker.getTrackedEvents().isEmpty())
        manager.hide("t1")
        // Hiding t1 leaves exactly one injector record, carrying the guide id.
        assertEquals("t1", InsertCommandParameterInjector.getInstance().records.single().guideId)
    }

    // A null or hidden view records "guide not displayed" with its reason
    @Test
    fun missingOrHiddenViewNotDisplayed() {
        // A null view fails with ERROR_REASON_CONFIGURATION, while the GONE anchor below fails
        // with ELEMENT_NOT_VISIBLE; both are recorded in call order as GUIDE_NOT_DISPLAYED.
        assertFalse(action("text" to "x").runInsert(InsertCommand2("n1"), null))
        anchor.visibility = View.GONE
        assertFalse(action("text" to "x").runInsert(InsertCommand2("n2"), anchor))
        idle()
        assertEquals(listOf("n1" to InsertErrorReason.ERROR_REASON_CONFIGURATION, "n2" to InsertErrorReason.ELEMENT_NOT_VISIBLE),
            GuideEventTracker.getTrackedEvents().map { it.guideId to it.errorReason })
        assertTrue(GuideEventTracker.getTrackedEvents().all { it.type == GuideEventType.GUIDE_NOT_DISPLAYED })
        // Neither failed id leaves a tooltip behind in the manager.
        assertTrue(manager.tooltips.none { it.id == "n1" || it.id == "n2" })
    }

    // Position in any letter case, unknown or missing positions fall back to TOP; the show delay is kept
    @Test
    fun positionFallbackAndDelay() {
        // Left in mixed case maps to LEFT; the unknown middle and the missing position of p3 both
        // fall back to TOP.
        action("position" to "Left", "text" to "a").runInsert(InsertCommand2("p1"), anchor)
        action("position" to "middle", "text" to "b", delay = 300).runInsert(InsertCommand2("p2"), anchor)
        action("text" to "c").runInsert(InsertCommand2("p3"), anchor)
        idle()
        assertEquals(TooltipPosition.LEFT, manager.getTooltip("p1").position)
        assertEquals(TooltipPosition.TOP, manager.getTooltip("p3").position)
        val delayed = manager.getTooltip("p2")
        assertEquals(TooltipPosition.TOP, delayed.position)
        // No duration was passed, so closeTimeoutMs is -1.
        assertEquals(-1, delayed.closeTimeoutMs)
        // After idle the delayed tooltip exists but is not showing; advancing the looper clock by
        // exactly the 300 ms delay shows it.
        assertFalse(delayed.isShowing)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        assertTrue(delayed.isShowing)
        // Hidden explicitly because the manager keeps tooltips between tests.
        manager.hide("p1")
        manager.hide("p2")
        manager.hide("p3")
    }
}
