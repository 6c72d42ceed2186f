/*
 * Shows the tutors that match an appointment filter and lets the user pick one. Filter data
 * arrives as an Otto bus event. The handler writes a readable summary of the filter and then
 * requests availability from the client. The result either fills the list adapter or swaps the
 * list's empty view to the no-results text. The loaded list is saved in instance state so a
 * recreated view can rebuild its adapter without a new request, and tapping a row posts the chosen
 * Tutor back on the bus.
 */
package com.fennotra.news.view.fragment.tutoring

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import com.squareup.otto.Subscribe
import com.fennotra.news.R
import com.fennotra.news.mixin.BusProvider
import com.fennotra.news.mixin.Interactors
import com.fennotra.news.mixin.Utility
import com.fennotra.news.mixin.executeRequest
import com.fennotra.news.model.Tutor
import com.fennotra.news.model.TutorAppointmentDataModel
import com.fennotra.news.view.activity.TutoringActivity
import com.fennotra.news.view.adapter.TutorFilterAdapter
import com.fennotra.news.view.fragment.VoxyFragment
import java.io.Serializable
import org.jetbrains.anko.sdk27.coroutines.onItemClick

class TutorScheduleAppointmentResultFragment : VoxyFragment() {

    /**
     * Null until a request succeeds or a saved list is restored; row taps index straight into it.
     */
    private var mTutors: List<Tutor>? = null
    private lateinit var mTutorFilterDesc: TextView
    private lateinit var mNoTutorResultsText: TextView

    private lateinit var mTutorListView: ListView
    private lateinit var progress: View


    override fun onSaveInstanceState(savedInstanceState: Bundle) {
        super.onSaveInstanceState(savedInstanceState)
        savedInstanceState.putSerializable(KEY_TUTORS, mTutors as Serializable?)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState != null) {
            // Brings back the list saved in onSaveInstanceState so onCreateView can rebuild the
            // adapter.
            mTutors = savedInstanceState.getSerializable(KEY_TUTORS) as List<Tutor>
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        Log.e("TutorScheduleResult", "onCreateView")
        val view = inflater.inflate(R.layout.fragment_tutor_schedule_appointment_result, container, false)
        mTutorFilterDesc = view.findViewById(R.id.txt_tutor_filter_desc)
        // Its text is kept with the view state, so coming back from the confirmation shows it.
        mTutorFilterDesc.freezesText = true
        mNoTutorResultsText = view.findViewById(R.id.txt_no_tutoring_results)
        mTutorListView = view.findViewById(R.id.list)


        // Positions line up with mTutors because every adapter here is built from that same list.
        mTutorListView.onItemClick { _, _, position, _ -> BusProvider.post(mTutors!![position]) }

        progress = view.findViewById(R.id.progress)
        // While there is no adapter, the progress view stands in for the list as a loading
        // indicator.
        mTutorListView.emptyView = progress
        if (mTutors != null) {
            mTutorListView.adapter = TutorFilterAdapter(mTutors!!)
        }
        // Popping the back stack returns to the previous screen so the filter can be changed.
        view.findViewById<Button>(R.id.btn_tutor_filter_change).setOnClickListener { fragmentManager!!.popBackStack() }
        return view
    }

    @Subscribe
    fun handleTutorFilterRequestData(e: TutorAppointmentDataModel) {
        // Events that arrive while the fragment is not visible are dropped, so neither the summary
        // nor the request is updated.
        if (isVisible) {
            // Each criterion that is set adds one line. For example, length and date alone give
            // "length\ndates\n", which is trimmed to two lines. With no criteria set, the nofilter
            // string is shown.
            var filterDesc: String? = ""
            if (e.length != null) {
                filterDesc += e.generateReadableLength() + "\n"
            }
            if (e.date != null) {
                filterDesc += e.generateReadableDates() + "\n"
            }
            if (e.startTime != null) {
                filterDesc += e.generateReadableStartTimes() + "\n"
            }
            mTutorFilterDesc.text = if (filterDesc!!.isEmpty()) getString(R.string.nofilter) else filterDesc.trim { it <= ' ' }

            requestTutoringAvailability(e)
        }
    }

    private fun onTutorAvailabilityLoadedEvent(success: Boolean, tutors: List<Tutor>?) {
        // A failed request and an empty result both take the else branch.
        if (success && !tutors.isNullOrEmpty()) {
            mTutors = tutors
            mTutorListView.adapter = TutorFilterAdapter(mTutors!!)
        } else {
            // Shows the no-results text and hides the spinner so loading does not appear endless;
            // an adapter set earlier is left in place.
            mTutorListView.emptyView = mNoTutorResultsText
            progress.visibility = View.GONE
        }
    }

    private fun requestTutoringAvailability(appointment: TutorAppointmentDataModel) {
        val timezone = Utility.myTimezone.id

        val length = appointment.generateRequestLength()
        val dows = appointment.generateRequestDates()

        // Start times come from the activity's stored filter, not from the event, and are sent as
        // an empty string when that filter is null.
        val request = (activity as TutoringActivity).tutorFilterRequestData
        val starttimes = request?.generateRequestStartTimes() ?: ""

        // On success the response's tutors are passed on; on error, failure is reported with no
        // list.
        executeRequest(Interactors.client.getTutoringAvailability(timezone, length, dows, starttimes),
                { filterResponse -> onTutorAvailabilityLoadedEvent(true, filterResponse!!.tutors) },
                { onTutorAvailabilityLoadedEvent(false, null) }
        )
    }

    override val fragmentName: String
        get() = "Tutoring - Filter results"

    companion object {
        private const val KEY_TUTORS = "KEY_TUTORS"
    }
}
