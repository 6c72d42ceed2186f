package com.fennotra.news.view.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import com.squareup.otto.Subscribe
import com.fennotra.news.AppController
import com.fennotra.news.R
import com.fennotra.news.mixin.BusProvider
import com.fennotra.news.model.Appointment
import com.fennotra.news.model.Tutor
import com.fennotra.news.model.TutorAppointmentDataModel
import com.fennotra.news.model.TutorEvent
import com.fennotra.news.view.fragment.VoxyMessageDialogFragment
import com.fennotra.news.view.fragment.tutoring.TutorAppointmentCancelFragment
import com.fennotra.news.view.fragment.tutoring.TutorAppointmentSummaryFragment
import com.fennotra.news.view.fragment.tutoring.TutorScheduleAppointmentConfirmationFragment
import com.fennotra.news.view.fragment.tutoring.TutorScheduleAppointmentResultFragment
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * Hosts the tutoring screens. Started with an appointment it shows that appointment's summary;
 * otherwise it lists the tutors available for its filter (from the extras, or the coming week's
 * 30-minute sessions). It routes the screens' bus events: a picked tutor, a cancel request, the
 * policy link and a pop of the back stack.
 */
class TutoringActivity : ActionBarFragmentActivity() {

    /** The filter of the tutor search; the chosen tutor is set on it before confirming. */
    var tutorFilterRequestData: TutorAppointmentDataModel? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tutoring)
        title = getString(R.string.sidenav_tutoring)

        // Every screen is on the back stack, so popping the first one (Change filter, Start over,
        // Back) leaves tutoring.
        supportFragmentManager.addOnBackStackChangedListener {
            if (supportFragmentManager.backStackEntryCount == 0) {
                finish()
            }
        }

        if (savedInstanceState != null) {
            tutorFilterRequestData = savedInstanceState.getSerializable(KEY_FILTER) as TutorAppointmentDataModel?
            return
        }

        val appointment = intent.getSerializableExtra(KEY_APPOINTMENT_DATA) as Appointment?
        if (appointment != null) {
            showScreen(TutorAppointmentSummaryFragment().apply {
                arguments = Bundle().apply {
                    putSerializable(TutorAppointmentSummaryFragment.KEY_APPOINTMENT_DATA, appointment)
                }
            })
        } else {
            val filter = intent.getSerializableExtra(KEY_FILTER) as TutorAppointmentDataModel?
                ?: defaultFilter()
            tutorFilterRequestData = filter
            showScreen(TutorScheduleAppointmentResultFragment())
            // The list takes the filter only while it is resumed and shown in the window, so the
            // filter is posted once the container is attached.
            findViewById<View>(R.id.tutoring_container).post { BusProvider.post(filter) }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putSerializable(KEY_FILTER, tutorFilterRequestData)
    }

    override fun onResume() {
        super.onResume()
        BusProvider.register(this)
    }

    override fun onPause() {
        super.onPause()
        BusProvider.unregister(this)
    }

    /**
     * A tutor picked from the list: the confirmation is shown and fed the filter with that tutor.
     */
    @Subscribe
    fun onTutorPicked(tutor: Tutor) {
        val request = tutorFilterRequestData ?: return
        request.tutor = tutor
        showScreen(TutorScheduleAppointmentConfirmationFragment())
        // The confirmation subscribes once resumed, which the executed transaction does.
        supportFragmentManager.executePendingTransactions()
        BusProvider.post(request)
    }

    @Subscribe
    fun onCancelTutorAppointment(event: TutorEvent.CancelTutorAppointmentEvent) {
        showScreen(TutorAppointmentCancelFragment().apply {
            arguments = Bundle().apply {
                putSerializable(TutorAppointmentCancelFragment.KEY_APPOINTMENT_DATA, event.appointment)
            }
        })
    }

    /** The confirmation's "changes and cancellation policy" link: the rules in a message dialog. */
    @Subscribe
    fun onPolicyClick(event: TutorEvent.TutorChangesAndCancellationPolicyClickEvent) {
        VoxyMessageDialogFragment.newInstance(getString(R.string.tutorPolicyTitle),
                getString(R.string.tutorPolicyMessage), getString(R.string.ok)).show(supportFragmentManager, "")
    }

    @Subscribe
    fun onPopBackStack(event: TutorEvent.PopBackStackEvent) {
        event.fm.popBackStack()
    }

    private fun showScreen(fragment: Fragment) {
        supportFragmentManager.beginTransaction()
            .replace(R.id.tutoring_container, fragment)
            .addToBackStack(null)
            .commit()
    }

    companion object {
        const val KEY_APPOINTMENT_DATA = "KEY_APPOINTMENT_DATA"
        const val KEY_FILTER = "KEY_FILTER"

        /** The tutor search, for the filter given or the default one. */
        fun newInstance(context: Context, filter: TutorAppointmentDataModel? = null): Intent {
            val intent = Intent(context, TutoringActivity::class.java)
            intent.putExtra(KEY_FILTER, filter)
            return intent
        }

        /** The summary of a booked appointment. */
        fun newInstance(context: Context, appointment: Appointment): Intent {
            val intent = Intent(context, TutoringActivity::class.java)
            intent.putExtra(KEY_APPOINTMENT_DATA, appointment)
            return intent
        }

        /**
         * 30-minute sessions on any day of the coming week (today and the six days after), at
         * the next full hour, with the first focus and no topic.
         */
        fun defaultFilter(): TutorAppointmentDataModel {
            val format = SimpleDateFormat("yyyy-MM-dd", Locale.US)
            val day = Calendar.getInstance()
            val dates = sortedSetOf<String>()
            for (i in 0 until 7) {
                dates.add(format.format(day.time))
                day.add(Calendar.DATE, 1)
            }
            val res = AppController.get().resources
            return TutorAppointmentDataModel().apply {
                length = sortedSetOf(30)
                date = dates
                startTime = sortedSetOf(SimpleDateFormat("HH:00", Locale.US).format(Calendar.getInstance().apply { add(Calendar.HOUR_OF_DAY, 1) }.time))
                focus = res.getStringArray(R.array.tutoringFocus)[0]
                slug = res.getStringArray(R.array.tutoringFocusSlugs)[0]
                topic = ""
            }
        }
    }
}
