/*
 * Intercepts finger-up touches inside a view's visible area, reports each one as view JSON, and
 * asks the activation manager whether a guide responds to the click. When a guide id comes back, a
 * copy of the touch is held until the command event bus, filtered by the guide's animation, emits,
 * and is then replayed to the wrapped delegate or the view's own click. Other actions, touches
 * outside the visible area, scrolling containers and failures go to the wrapped delegate instead.
 * The shared clickDisposable marks a held click, and later guide clicks are swallowed while it is
 * set.
 */
package sdk.pendo.io

import android.graphics.Rect
import android.view.MotionEvent
import android.view.TouchDelegate
import android.view.View
import android.widget.AbsListView
import android.widget.ScrollView
import androidx.drawerlayout.widget.DrawerLayout
import io.reactivex.disposables.Disposable
import org.json.JSONObject
import sdk.pendo.io.actions.ActivationManager
import sdk.pendo.io.actions.InsertCommandsEventBus
import sdk.pendo.io.actions.InsertsManager
import sdk.pendo.io.actions.VisualAnimationManager
import sdk.pendo.io.logging.InsertLogger
import sdk.pendo.io.rx.ErrorLoggingConsumer
import sdk.pendo.io.fragment.LifecycleReporter
import sdk.pendo.io.tracking.fragment.ViewClickReporter
import sdk.pendo.io.utilities.ViewJsonUtils

class ClickInterceptingTouchDelegate(bounds: Rect, private val view: View) : TouchDelegate(bounds, view) {

    /**
     * Wrapped delegate supplied by setDelegate; while it is null, a replayed click falls back to
     * view.performClick and other touches return false.
     */
    private var delegate: TouchDelegate? = null
    private val enabled = true

    fun setDelegate(touchDelegate: TouchDelegate) {
        this.delegate = touchDelegate
    }

    /**
     * Non-null only while a held click is waiting for its guide's animation; the subscriber clears
     * it after replaying.
     */
    private var clickDisposable: Disposable? = null

    /**
     * Returns true to consume the touch when a guide matched; otherwise forwards it at once
     * without forcing a click.
     */
    private fun handleClickEvent(event: MotionEvent, json: JSONObject): Boolean {

        var isActivityDestroyed = false
        var guideId = ""
        var isInsertFound = false
        try {

            InsertLogger.d("Clicked view: " + view.toString())
            isActivityDestroyed = InsertsManager.isActivityDestroyed()
            if (!isActivityDestroyed) {
                // A blank result means no guide matched; if this throws, guideId stays blank, so
                // the touch is forwarded like an unmatched click.
                guideId = ActivationManager.handleClick(json)
                isInsertFound = "" != guideId
            }

        } catch (anyException: Exception) {
            InsertLogger.d(anyException)
        }

        return if (!isActivityDestroyed && isInsertFound) {
            // only subscribe when no earlier click is still waiting for the animation to finish
            if (clickDisposable == null) {
                // The caller recycles the event once it is dispatched, so a copy is held.
                val heldEvent = MotionEvent.obtain(event)
                try {
                    clickDisposable =
                        InsertCommandsEventBus.getInstance().commandEventBus.compose(
                            VisualAnimationManager.waitForAnimationDoneAndNotifyClose(guideId)
                        ).firstElement()
                        .subscribe({ command ->
                            InsertLogger.d(command.toString())
                            // performClick is true here, so the view still gets its click when no
                            // delegate is set.
                            handleDelegateTouch(heldEvent, performClick = true)
                            heldEvent.recycle()

                            if (clickDisposable != null)
                                clickDisposable = null

                        }, ErrorLoggingConsumer())
                } catch (e: Exception) {
                    InsertLogger.e(e)
                }
                return true
            }
            // A click that arrives while another is still held is consumed and never replayed.
            return true
        } else {
            handleDelegateTouch(event, performClick = false)
        }
    }

    private fun handleDelegateTouch(event: MotionEvent, performClick: Boolean): Boolean {
        return try {
            if (delegate != null)
                delegate?.onTouchEvent(event)!!
            else if (performClick) {
                view.performClick()
                true
            } else false
        } catch (e: Exception) {
            InsertLogger.e(e)
            false
        }
    }


    override fun onTouchEvent(event: MotionEvent?): Boolean {

        if (event == null) {
            return delegate?.onTouchEvent(event) ?: false
        }

        if (event.action != MotionEvent.ACTION_UP)
            return delegate?.onTouchEvent(event) ?: false

        val bounds = Rect()
        view.getGlobalVisibleRect(bounds)
        val eventX = event.rawX.toInt()
        val eventY = event.rawY.toInt()

        // touches outside the view's visible area go straight to the wrapped delegate
        if (!bounds.contains(eventX, eventY))
            return delegate?.onTouchEvent(event) ?: false

        return try {
            val json = ViewJsonUtils.createViewJson(view, LifecycleReporter.getTrackingContext(), LifecycleReporter.getTrackingOptions())
            // The click is reported for every finger-up inside the bounds, whether or not a guide
            // later matches.
            ViewClickReporter.reportClick(json)

            if (view is ScrollView || view is AbsListView || view is DrawerLayout) {
                // scrolling containers are not treated as clicks
                delegate?.onTouchEvent(event) ?: view.performClick()
            } else {
                handleClickEvent(event, json)
            }
        } catch (e: Exception) {
            InsertLogger.e(e, e.message)
            // Any failure while building the JSON or handling the click returns the delegate's
            // result, or false when no delegate is set.
            delegate?.onTouchEvent(event) ?: false
        }
    }
}
