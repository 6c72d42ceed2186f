/*
 * Robolectric tests cover the tutoring flow: availability search, picking a tutor, confirming and
 * booking with error toasts, editing an appointment summary, and cancelling with a reason and the
 * 24-hour warning. A MockWebServer with a custom dispatcher answers each request from a queue of
 * canned replies, matched by path prefix, and falls back to json("{}"). Each test queues a reply
 * before the action that sends the request, then takes the recorded request to check its query or
 * form body. Activities are built through start so tearDown can destroy every one. UI checks poll
 * with waitFor because answers come back asynchronously. Appointment times are relative to now, so
 * the two-day and 24-hour rules hold on any run date.
 */
package com.fennotra.news.tutoring

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import com.fennotra.news.AppController
import com.fennotra.news.R
import com.fennotra.news.json
import com.fennotra.news.requestsTo
import com.fennotra.news.settle
import com.fennotra.news.taken
import com.fennotra.news.model.Appointment
import com.fennotra.news.model.Tutor
import com.fennotra.news.model.TutorAppointmentDataModel
import com.fennotra.news.startMockApi
import com.fennotra.news.view.activity.GuideActivity
import com.fennotra.news.view.activity.TutoringActivity
import com.fennotra.news.waitFor
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class TutoringTest {
    /**
     * setUp starts a new server for each test, so replies never leak between tests.
     */
    private lateinit var server: MockWebServer
    /**
     * MockWebServer dispatches on its own threads while the test thread adds replies, hence the
     * concurrent queue. Each reply is removed once used, so two replies for one path answer in the
     * order they were queued.
     */
    private val replies = ConcurrentLinkedQueue<Pair<String, MockResponse>>()
    /**
     * Every controller built by start is kept so tearDown can run it to destroy.
     */
    private val started = mutableListOf<ActivityController<*>>()
    private val app get() = AppController.get()
    /**
     * There are two tutors and only the first has a country; pickTutor relies on the count of two.
     */
    private val tutors = """{"tutors":[{"tutor_id":"t1","name":"Ana","bio":"Grammar fan","country":"Spain"},{"tutor_id":"t2","name":"Ben","bio":"Bio B"}]}"""

    @Before
    fun setUp() {
        server = startMockApi()
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse =
                replies.firstOrNull { request.path!!.startsWith(it.first) }?.also { replies.remove(it) }?.second ?: json("{}")
        }
    }

    @After
    fun tearDown() {
        // Activities are torn down in lifecycle order before the server stops, so no activity is
        // left running against a closed server.
        started.forEach { it.pause().stop().destroy() }
        server.shutdown()
    }

    /**
     * The delay applies to the response headers, which keeps the request outstanding long enough
     * for a test to act meanwhile.
     */
    private fun reply(path: String, body: String, code: Int = 200, delayMs: Long = 0) =
        replies.add("/api/$path" to json(body, code).setHeadersDelay(delayMs, TimeUnit.MILLISECONDS))

    private fun take(path: String) = server.taken("/api/$path")

    /**
     * The whole body is URL-decoded, so expected form strings are written in readable text, for
     * example topic=Travel.
     */
    private fun RecordedRequest.form() = URLDecoder.decode(body.readUtf8(), "UTF-8")
    private fun RecordedRequest.q(name: String) = requestUrl!!.queryParameter(name)

    /**
     * The activity class comes from the intent's component, so an intent another activity
     * produced, such as nextStartedActivity, can be launched directly.
     */
    private fun start(intent: Intent): Activity =
        Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent)
            .also { started.add(it) }.setup().get()

    /**
     * This returns null when the view is absent, which the tests use to tell which fragment is
     * showing.
     */
    private fun Activity.text(id: Int) = findViewById<TextView>(id)?.text?.toString()
    private fun Activity.shown(id: Int) = findViewById<View>(id)?.visibility == View.VISIBLE
    /**
     * Idling the main looper runs the posted work, such as dialogs and fragment transactions,
     * before the next assertion.
     */
    private fun tap(v: View) { v.performClick(); shadowOf(Looper.getMainLooper()).idle() }
    private fun Activity.click(id: Int) = tap(findViewById(id))

    /**
     * This formats the current time plus the given hours, in local time or UTC; for example, hours
     * = 49 is two days and one hour ahead.
     */
    private fun time(hours: Int, utc: Boolean = false): String = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US)
        .apply { if (utc) timeZone = TimeZone.getTimeZone("UTC") }
        .format(Calendar.getInstance().apply { add(Calendar.HOUR_OF_DAY, hours) }.time)

    /**
     * Id 7 makes every appointment endpoint /tutoring/appointments/7. The summary test expects
     * these values to show as focus Grammar, topics Travel and 60 minutes.
     */
    private fun appointment(hours: Int, status: String = "scheduled", utc: Boolean = false) = Appointment(7, status, time(hours, utc), 60,
        "Travel", Tutor("t1", "Ana", "Grammar fan"), "grammar")

    private fun summary(a: Appointment) = start(TutoringActivity.newInstance(app, a))

    /**
     * This waits for both tutor rows, clicks the given row, then waits until the confirmation view
     * with its terms box and tutor name exists.
     */
    private fun pickTutor(a: Activity, position: Int) {
        val list = a.findViewById<ListView>(R.id.list)
        waitFor { list.adapter?.count == 2 }
        list.performItemClick(null, position, position.toLong())
        waitFor { a.findViewById<View>(R.id.check_tutoring_terms) != null && a.text(R.id.txt_tutor_bio_name) != null }
    }

    /**
     * This polls until the latest toast equals the string. Tests reset ShadowToast first whenever
     * the same text could already be the latest toast.
     */
    private fun toast(id: Int) = waitFor { ShadowToast.getTextOfLatestToast() == app.getString(id) }

    @Test // The Guide menu's default filter, the availability request, the list, a tap picks the tutor, Change filter goes back
    fun availableTutors() {
        val guide = start(Intent(app, GuideActivity::class.java))
        shadowOf(guide).clickMenuItem(R.id.guide_tutoring)
        // The reply is queued before the activity starts because the availability request goes out
        // during start.
        reply("tutoring/availability", tutors)
        val a = start(shadowOf(guide).nextStartedActivity)
        val req = take("tutoring/availability")
        // The default filter has a 30-minute length, all seven days Monday first, and one
        // whole-hour start time.
        assertEquals(TimeZone.getDefault().id, req.q("timezone"))
        assertEquals("30", req.q("length"))
        assertEquals("mon,tue,wed,thu,fri,sat,sun", req.q("days"))
        assertTrue(req.q("start_times")!!.matches(Regex("\\d\\d:00")))
        val desc = a.text(R.id.txt_tutor_filter_desc)!!
        assertTrue(desc.startsWith("30 minutes\n"))
        pickTutor(a, 1)
        assertEquals("Ben", a.text(R.id.txt_tutor_bio_name))
        assertEquals("Bio B", a.text(R.id.txt_tutor_bio_text))
        // Back returns to the tutor list, and the filter description must match the one shown
        // before the pick.
        a.onBackPressed()
        waitFor { a.findViewById<View>(R.id.btn_tutor_filter_change) != null }
        assertEquals(desc, a.text(R.id.txt_tutor_filter_desc))
        a.click(R.id.btn_tutor_filter_change)
        assertTrue(a.isFinishing)
    }

    @Test // rule: request texts from a filter (distinct weekdays Monday first, unreadable dates left out, start times as HH:mm); each part described alone, else no filter; no results when empty or failed
    fun requestTextsFromFilter() {
        // A 500 answer exercises the failure path, which still shows the no-results text.
        reply("tutoring/availability", "{}", 500)
        val a = start(TutoringActivity.newInstance(app, TutorAppointmentDataModel().apply {
            // The sorted sets iterate as 30, 60 and as 2030-01-06, 07, 14, bad. 01-06 is a Sunday
            // and 01-07 and 01-14 are Mondays, so days become "mon,sun" and "bad" is dropped. The
            // times sort as "09:00" < "15:30" < "2030-…".
            length = sortedSetOf(60, 30); date = sortedSetOf("2030-01-14", "2030-01-06", "2030-01-07", "bad")
            startTime = sortedSetOf("2030-01-07T09:00:00", "09:00", "15:30")
        }))
        val req = take("tutoring/availability")
        assertEquals("30,60", req.q("length"))
        assertEquals("mon,sun", req.q("days"))
        assertEquals("09:00,15:30", req.q("start_times"))
        waitFor { a.shown(R.id.txt_no_tutoring_results) }
        // The description keeps every entry, so "bad" stays and 9:00 AM appears twice, while the
        // request's start_times list it only once.
        assertEquals("30, 60 minutes\nSun, Jan 6; Mon, Jan 7; Mon, Jan 14; bad\n9:00 AM, 3:30 PM, 9:00 AM", a.text(R.id.txt_tutor_filter_desc))
        assertFalse(a.shown(R.id.progress))
        reply("tutoring/availability", """{"tutors":[]}""")
        // Only a date is set, so the description is that date line alone.
        val b = start(TutoringActivity.newInstance(app, TutorAppointmentDataModel().apply { date = sortedSetOf("2030-01-07") }))
        assertEquals("mon", take("tutoring/availability").q("days"))
        waitFor { b.shown(R.id.txt_no_tutoring_results) }
        assertEquals("Mon, Jan 7", b.text(R.id.txt_tutor_filter_desc))
        // With an empty model and no reply queued, the fallback {} answer gives no results, and
        // the description is the nofilter string.
        val c = start(TutoringActivity.newInstance(app, TutorAppointmentDataModel()))
        waitFor { c.shown(R.id.txt_no_tutoring_results) }
        assertEquals(app.getString(R.string.nofilter), c.text(R.id.txt_tutor_filter_desc))
    }

    @Test // Confirm the default filter's session with the tutor, the policy link's dialog, Book only while terms ticked, booking request, saved preferences, back
    fun confirmAndBook() {
        reply("tutoring/availability", tutors)
        val a = start(TutoringActivity.newInstance(app))
        // The hour sent in the search is kept to compare with the booking's date_time.
        val hour = take("tutoring/availability").q("start_times")!!
        pickTutor(a, 0)
        // 30 minutes shows as 1 credit; the summary test shows 60 minutes as 2 credits.
        assertEquals("Session: 30 minutes (1 credit)", a.text(R.id.txt_tutoring_confirmation_session))
        // The default date line lists seven days, one per line.
        assertTrue(a.text(R.id.txt_tutoring_confirmation_date)!!.matches(Regex("Date: (\\w+, \\w+ \\d+\n){6}\\w+, \\w+ \\d+")))
        assertTrue(a.text(R.id.txt_tutoring_confirmation_time)!!.matches(Regex("Time: \\d+:00 [AP]M")))
        assertEquals("Focus: General conversation", a.text(R.id.txt_tutoring_confirmation_focus))
        assertEquals("Specific topics: None specified", a.text(R.id.txt_tutoring_confirmation_topic))
        assertEquals("Grammar fan", a.text(R.id.txt_tutor_bio_text))
        val terms = a.findViewById<CheckBox>(R.id.check_tutoring_terms)
        val book = a.findViewById<View>(R.id.btn_tutoring_confirmation_book_appt)
        assertFalse(book.isEnabled)
        (terms.text as Spanned).getSpans(0, terms.text.length, ClickableSpan::class.java).single().onClick(terms)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(app.getString(R.string.tutorPolicyMessage), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        terms.performClick(); waitFor { book.isEnabled }
        terms.performClick(); waitFor { !book.isEnabled }
        terms.performClick(); waitFor { book.isEnabled }
        reply("tutoring/appointments", """{"prefs":{"user_id":5,"email":"booked@example.com"}}""")
        a.click(R.id.btn_tutoring_confirmation_book_appt)
        // The default filter books with focus slug general_conversation and an empty topic.
        assertEquals("tutor_id=t1&duration=30&date_time=$hour&focus=general_conversation&topic=", take("tutoring/appointments").form())
        // A successful booking stores the answer's prefs and replaces the confirmation with the
        // filter view.
        waitFor { app.preferences.email == "booked@example.com" && a.findViewById<View>(R.id.btn_tutor_filter_change) != null }
        assertEquals(null, a.findViewById<View>(R.id.check_tutoring_terms))
    }

    @Test // rule: booking sends the chosen start, focus slug and topic; 404 and 409 show their conflicts, other errors and no answer failed to connect
    fun bookingErrorCodes() {
        reply("tutoring/availability", tutors)
        // A fully set filter makes every form value predictable.
        val a = start(TutoringActivity.newInstance(app, TutorAppointmentDataModel().apply {
            length = sortedSetOf(60); date = sortedSetOf("2030-01-07"); startTime = sortedSetOf("2030-01-07T09:00:00")
            focus = "Grammar"; slug = "grammar"; topic = "Travel"
        }))
        pickTutor(a, 0)
        assertEquals("Time: 9:00 AM", a.text(R.id.txt_tutoring_confirmation_time))
        assertEquals("Specific topics: Travel", a.text(R.id.txt_tutoring_confirmation_topic))
        a.findViewById<CheckBox>(R.id.check_tutoring_terms).performClick()
        // Each code is queued, the booking is sent, and the matching toast is awaited. The body is
        // identical each time, and the confirmation stays open throughout.
        for ((code, msg) in listOf(404 to R.string.schedulingConflict, 409 to R.string.studentSchedulingConflict, 500 to R.string.failedToConnect)) {
            reply("tutoring/appointments", "{}", code)
            a.click(R.id.btn_tutoring_confirmation_book_appt)
            assertEquals("tutor_id=t1&duration=60&date_time=2030-01-07T09:00:00&focus=grammar&topic=Travel", take("tutoring/appointments").form())
            toast(msg)
        }
        assertTrue(a.findViewById<View>(R.id.check_tutoring_terms) != null)
        // The reset clears the previous failedToConnect toast so the wait below needs a new one.
        ShadowToast.reset()
        // With the server shut down the booking gets no answer, and the test expects the same
        // failedToConnect toast as for a 500.
        server.shutdown()
        a.click(R.id.btn_tutoring_confirmation_book_appt)
        toast(R.string.failedToConnect)
    }

    @Test // rule: an unset topic is sent empty; a screen left while the booking is out still saves the answer's preferences
    fun bookingWithoutTopicThenLeft() {
        reply("tutoring/availability", tutors)
        val a = start(TutoringActivity.newInstance(app, TutorAppointmentDataModel().apply {
            length = sortedSetOf(30); date = sortedSetOf("2030-01-07"); startTime = sortedSetOf("2030-01-07T09:00:00"); slug = "grammar"
        }))
        pickTutor(a, 0)
        a.findViewById<CheckBox>(R.id.check_tutoring_terms).performClick()
        // The 300 ms delay keeps the booking outstanding while back is pressed.
        reply("tutoring/appointments", """{"prefs":{"user_id":5,"email":"late@example.com"}}""", delayMs = 300)
        a.click(R.id.btn_tutoring_confirmation_book_appt)
        assertEquals("tutor_id=t1&duration=30&date_time=2030-01-07T09:00:00&focus=grammar&topic=", take("tutoring/appointments").form())
        a.onBackPressed()
        waitFor { app.preferences.email == "late@example.com" }
    }

    @Test // Summary texts, Save sends slug and topic and shows them, failure (with or without an answer) and Discard restore the saved ones, Cancel appointment opens the cancel screen
    fun appointmentSummary() {
        // 49 hours is more than two days ahead, so Edit is offered.
        val appt = appointment(49)
        val a = summary(appt)
        assertEquals("Scheduled", a.text(R.id.txt_tutor_appointment_summary_status))
        assertEquals(app.getColor(R.color.appointment_status_scheduled),
            (a.findViewById<View>(R.id.txt_tutor_appointment_summary_status).background as ColorDrawable).color)
        assertEquals("Session: 60 minutes (2 credits)", a.text(R.id.txt_tutor_appointment_summary_session))
        // The expected date and time are formatted from the same string, so the check holds
        // whenever the test runs.
        val at = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).parse(appt.time)!!
        assertEquals("Date: " + SimpleDateFormat("EEEE, MMMM d", Locale.US).format(at), a.text(R.id.txt_tutor_appointment_summary_date))
        assertEquals("Time: " + SimpleDateFormat("h:mm a", Locale.US).format(at), a.text(R.id.txt_tutor_appointment_summary_time))
        assertEquals("Focus: Grammar", a.text(R.id.txt_tutor_appointment_summary_focus))
        assertEquals("Specific topics: Travel", a.text(R.id.txt_tutor_appointment_summary_topics))
        waitFor { a.text(R.id.txt_tutor_bio_text) == "Grammar fan" }
        val spinner = a.findViewById<Spinner>(R.id.spin_tutor_appointment_summary_edit_focus)
        val topic = a.findViewById<EditText>(R.id.etxt_tutor_appointment_summary_edit_topics)
        // Each edit reopens edit mode and checks that the spinner has replaced the focus text.
        fun edit(row: Int, text: String) {
            a.click(R.id.txt_tutor_appointment_summary_edit)
            assertTrue(spinner.isShown && !a.shown(R.id.txt_tutor_appointment_summary_focus))
            spinner.setSelection(row); topic.setText(text)
        }
        edit(3, "Idioms")
        reply("tutoring/appointments/7", "{}")
        a.click(R.id.btn_tutor_appointment_summary_save)
        val put = take("tutoring/appointments/7")
        assertEquals("PUT", put.method)
        // Spinner row 3 is sent as the slug vocabulary and shown as Vocabulary.
        assertEquals("focus=vocabulary&topic=Idioms", put.form())
        waitFor { a.text(R.id.txt_tutor_appointment_summary_focus) == "Focus: Vocabulary" }
        assertEquals("Specific topics: Idioms", a.text(R.id.txt_tutor_appointment_summary_topics))
        assertFalse(spinner.isShown)
        edit(1, "Other")
        reply("tutoring/appointments/7", "{}", 500)
        a.click(R.id.btn_tutor_appointment_summary_save)
        take("tutoring/appointments/7")
        toast(R.string.failedToConnect)
        // A failed save restores the saved focus and puts the saved topic back in the field.
        waitFor { a.text(R.id.txt_tutor_appointment_summary_focus) == "Focus: Vocabulary" }
        assertEquals("Idioms", topic.text.toString())
        edit(5, "")
        // Discard restores the spinner to row 3 and leaves edit mode without a request.
        a.click(R.id.btn_tutor_appointment_summary_discard)
        assertEquals(3, spinner.selectedItemPosition)
        assertEquals("Specific topics: Idioms", a.text(R.id.txt_tutor_appointment_summary_topics))
        assertTrue(a.shown(R.id.txt_tutor_appointment_summary_focus) && !spinner.isShown)
        ShadowToast.reset()
        // With no server, a save with no answer must also toast failedToConnect and leave edit
        // mode.
        server.shutdown()
        edit(5, "")
        a.click(R.id.btn_tutor_appointment_summary_save)
        toast(R.string.failedToConnect)
        assertTrue(a.shown(R.id.txt_tutor_appointment_summary_focus) && !spinner.isShown)
        a.click(R.id.btn_tutor_appointment_summary_cancel)
        waitFor { a.findViewById<View>(R.id.radioGroup) != null }
    }

    @Test // rule: Edit only more than two days ahead and not cancelled or declined; Cancel hidden for cancelled or declined; a save answered after the screen is closed shows nothing
    fun editAndCancelByStatusAndTime() {
        // A 47-hour appointment is under two days, so it has no Edit. Pending at 100 hours has
        // both Edit and Cancel, while cancelled and declined have neither. The list-of-lists
        // destructuring needs the cast below.
        for ((appt, edit, cancel, status) in listOf(
            listOf(appointment(47), false, true, "Scheduled"),
            listOf(appointment(100, "pending"), true, true, "Pending"),
            listOf(appointment(100, "cancelled_by_student"), false, false, "Cancelled"),
            listOf(appointment(100, "declined"), false, false, "Declined"))) {
            val a = summary(appt as Appointment)
            assertEquals(status, a.text(R.id.txt_tutor_appointment_summary_status))
            assertEquals("edit $status", edit, a.shown(R.id.txt_tutor_appointment_summary_edit))
            assertEquals("cancel $status", cancel, a.shown(R.id.btn_tutor_appointment_summary_cancel))
        }
        val a = summary(appointment(100, "pending"))
        a.click(R.id.txt_tutor_appointment_summary_edit)
        a.click(R.id.btn_tutor_appointment_summary_save)
        // The request is taken to make sure it was sent before the activity is destroyed.
        take("tutoring/appointments/7")
        // The last controller is destroyed while the save is outstanding and removed from started
        // so tearDown does not destroy it twice.
        started.removeAt(started.lastIndex).pause().stop().destroy()
        // settle lets the late answer arrive; the test passes if that raises nothing.
        settle()
    }

    @Test // A reason is required ("other" needs text), the cancel request with the reason, success toast, preferences requested, back
    fun cancelAppointment() {
        // 72 hours is outside the 24-hour window, so the cancel is sent without a warning.
        val a = summary(appointment(72, utc = true))
        a.click(R.id.btn_tutor_appointment_summary_cancel)
        waitFor { a.findViewById<View>(R.id.radioGroup) != null }
        val cancel = a.findViewById<View>(R.id.btn_tutor_appointment_cancel_cancel)
        val other = a.findViewById<EditText>(R.id.etxt_other_option)
        assertFalse(cancel.isEnabled)
        a.click(R.id.radiobtn_other_option)
        assertFalse(cancel.isEnabled)
        // With "other" chosen, Cancel is enabled only while its text is non-empty.
        other.setText("Moving"); assertTrue(cancel.isEnabled)
        other.setText(""); assertFalse(cancel.isEnabled)
        a.click(R.id.radiobtn_sick)
        assertTrue(cancel.isEnabled)
        a.click(R.id.btn_tutor_appointment_cancel_cancel)
        // The reason is sent as the chosen option's string text.
        assertEquals("reason=" + app.getString(R.string.cancel_reason_sick), take("tutoring/appointments/7/cancel").form())
        toast(R.string.appointmentCanceled)
        // A successful cancel triggers a preferences request.
        take("preferences")
        waitFor { a.findViewById<View>(R.id.radioGroup) == null && a.shown(R.id.btn_tutor_appointment_summary_cancel) }
    }

    @Test // rule: under 24 hours the warning comes first (No goes back, Yes cancels; failure toast); from 24 hours on it is sent at once, and a rotation meanwhile still ends it (preferences, dialog closed, back)
    fun cancelWithin24Hours() {
        // 23 hours is inside the 24-hour window, so the warning dialog must appear.
        val a = summary(appointment(23, utc = true))
        fun askCancel(): AlertDialog? {
            val before = ShadowAlertDialog.getLatestAlertDialog()
            a.click(R.id.btn_tutor_appointment_summary_cancel)
            waitFor { a.findViewById<View>(R.id.radioGroup) != null }
            a.click(R.id.radiobtn_other_option)
            a.findViewById<EditText>(R.id.etxt_other_option).setText("Moving")
            a.click(R.id.btn_tutor_appointment_cancel_cancel)
            // The latest dialog counts only if it is new and showing; otherwise this returns null
            // and the caller's !! fails.
            return ShadowAlertDialog.getLatestAlertDialog().takeIf { it !== before && it.isShowing }
        }
        var dialog = askCancel()!!
        assertEquals(app.getString(R.string.tutoringTimeWarning), shadowOf(dialog).message)
        // No closes the cancel screen without sending a request.
        tap(dialog.getButton(AlertDialog.BUTTON_NEGATIVE))
        waitFor { a.findViewById<View>(R.id.radioGroup) == null }
        dialog = askCancel()!!
        reply("tutoring/appointments/7/cancel", "{}", 500)
        tap(dialog.getButton(AlertDialog.BUTTON_POSITIVE))
        assertEquals("reason=Moving", take("tutoring/appointments/7/cancel").form())
        toast(R.string.failedToConnect)
        // After a failure the cancel screen stays open for another try.
        assertTrue(a.findViewById<View>(R.id.radioGroup) != null)
        // At 25 hours no dialog appears, as the identity check below confirms.
        val b = summary(appointment(25, utc = true))
        b.click(R.id.btn_tutor_appointment_summary_cancel)
        waitFor { b.findViewById<View>(R.id.radioGroup) != null }
        val before = ShadowAlertDialog.getLatestAlertDialog()
        b.click(R.id.radiobtn_sick)
        // The delay keeps the cancel outstanding across the recreation.
        reply("tutoring/appointments/7/cancel", "{}", delayMs = 300)
        b.click(R.id.btn_tutor_appointment_cancel_cancel)
        take("tutoring/appointments/7/cancel")
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() === before)
        // The last controller belongs to b, which is the activity recreated here.
        started.last().recreate()
        server.requestsTo("/api/preferences", 1)
        // Recreation creates a new instance, so the checks run on the one the controller now
        // holds.
        val rotated = started.last().get() as TutoringActivity
        // The rotated screen must still finish the cancel, with the cancel screen closed and the
        // progress dialog fragment removed.
        waitFor { rotated.findViewById<View>(R.id.radioGroup) == null && rotated.supportFragmentManager.findFragmentByTag("voxy_progress_dialog") == null }
    }
}
