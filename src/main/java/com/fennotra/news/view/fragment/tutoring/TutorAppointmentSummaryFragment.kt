/*
 * Shows one tutoring appointment passed in through the fragment arguments: a status badge, the
 * session length with its credits, the date, the time, the focus, the topics and a nested tutor
 * bio. onCreate reads mAppointment, and every setup method then dereferences it with !!, so the
 * argument must be present before onCreateView runs. Tapping the edit link swaps the focus and
 * topic rows for a spinner and a text editor. Saving sends the change through the Retrofit client,
 * and the callback either keeps the edits or rebuilds the rows from mAppointment. Cancelling only
 * posts an event on BusProvider carrying the current appointment.
 */
package com.fennotra.news.view.fragment.tutoring

import android.graphics.Typeface
import android.os.Bundle
import android.text.Spanned
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import com.fennotra.news.R
import com.fennotra.news.mixin.BusProvider
import com.fennotra.news.mixin.Interactors
import com.fennotra.news.mixin.Utility
import com.fennotra.news.model.Appointment
import com.fennotra.news.model.Tutor
import com.fennotra.news.model.TutorAppointmentDataModel
import com.fennotra.news.model.TutorEvent
import com.fennotra.news.view.fragment.VoxyFragment

import java.text.ParseException
import java.util.Calendar
import java.util.SortedSet
import java.util.TreeSet

import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class TutorAppointmentSummaryFragment : VoxyFragment() {

    private lateinit var mSessionText: TextView
    private lateinit var mDateText: TextView
    private lateinit var mTimeText: TextView
    private lateinit var mFocusText: TextView
    private lateinit var mTopicText: TextView
    private lateinit var mStatus: TextView
    private lateinit var mCancelAppointmentButton: Button
    private lateinit var mEditFocusSpinner: Spinner
    private lateinit var mEditTopicText: EditText
    private lateinit var mSaveChangesButton: Button
    private lateinit var mEditAppointmentText: TextView
    private lateinit var mDiscardChangesButton: Button
    /**
     * Nullable but read everywhere with !!; after a successful update it is replaced by a copy
     * holding the new focus slug and topic.
     */
    private var mAppointment: Appointment? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // arguments!! throws when no bundle was attached; a missing key casts to null, and the
        // failure then surfaces later in the setup methods.
        mAppointment = arguments!!.getSerializable(KEY_APPOINTMENT_DATA) as Appointment?
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_tutor_appointment_summary, container, false)

        mStatus = view.findViewById(R.id.txt_tutor_appointment_summary_status)
        mSessionText = view.findViewById(R.id.txt_tutor_appointment_summary_session)
        mDateText = view.findViewById(R.id.txt_tutor_appointment_summary_date)
        mTimeText = view.findViewById(R.id.txt_tutor_appointment_summary_time)
        mFocusText = view.findViewById(R.id.txt_tutor_appointment_summary_focus)
        mTopicText = view.findViewById(R.id.txt_tutor_appointment_summary_topics)
        mEditTopicText = view.findViewById(R.id.etxt_tutor_appointment_summary_edit_topics)
        mEditFocusSpinner = view.findViewById(R.id.spin_tutor_appointment_summary_edit_focus)
        mEditAppointmentText = view.findViewById(R.id.txt_tutor_appointment_summary_edit)
        mEditAppointmentText.setOnClickListener { editDetails() }

        mSaveChangesButton = view.findViewById(R.id.btn_tutor_appointment_summary_save)
        mSaveChangesButton.setOnClickListener{
            // The toast appears before the request is queued, and the edit widgets stay visible
            // until the callback restores read-only mode.
            Toast.makeText(activity, getString(R.string.updating), Toast.LENGTH_SHORT).show()
            updateTutorAppointmentDetails()
        }


        mDiscardChangesButton = view.findViewById(R.id.btn_tutor_appointment_summary_discard)
        mDiscardChangesButton.setOnClickListener{ restoreAppointmentDetails(false) }

        mCancelAppointmentButton = view.findViewById(R.id.btn_tutor_appointment_summary_cancel)
        mCancelAppointmentButton.setOnClickListener {
            // Sends whatever mAppointment holds at tap time, which after a successful edit is the
            // updated copy.
            BusProvider.post(TutorEvent.CancelTutorAppointmentEvent(mAppointment))
        }

        setupAppointmentStatus()
        setupAppointmentDetails()
        setupEditSummaryButton()
        setupCancelAndRescheduleButtons()

        return view
    }

    private fun setupAppointmentStatus() {
        mStatus!!.text = Utility.getTextForAppointmentStatus(mAppointment!!.status, activity!!)
        mStatus.setBackgroundColor(
                Utility.getColorForAppointmentStatus(mAppointment!!.status, activity!!))
        mStatus.setTextColor(resources.getColor(R.color.font_content_color_light))
    }

    /**
     * Wraps the single time and duration in one-element sorted sets so TutorAppointmentDataModel's
     * formatters can be reused; date and startTime share the same set.
     */
    private fun setupAppointmentDetails() {
        val time: SortedSet<String> = TreeSet()
        time.add(mAppointment!!.time)
        val length: SortedSet<Int> = TreeSet()
        length.add(mAppointment!!.duration)
        val appointmentDataModel = TutorAppointmentDataModel()
        appointmentDataModel.length = length
        appointmentDataModel.date = time
        appointmentDataModel.startTime = time

        setTextView(mSessionText!!, getString(R.string.session),
                formatSessionLength(mAppointment!!.duration.toString()))
        // If the time string cannot be parsed, the raw string is shown instead of a formatted
        // date.
        try {
            setTextView(mDateText!!, getString(R.string.date), appointmentDataModel.generateSummaryDate())
        } catch (e: ParseException) {
            setTextView(mDateText!!, getString(R.string.date), mAppointment!!.time)
        }

        try {
            setTextView(mTimeText!!, getString(R.string.time), appointmentDataModel.generateConfirmationStartTime())
        } catch (e: ParseException) {
            // The set holds exactly one entry, so first() is the appointment's raw time string.
            val startTime = appointmentDataModel.startTime!!.first()
            setTextView(mTimeText!!, getString(R.string.time), startTime)
        }
        displayAppointmentFocus()
        val topicText = mAppointment!!.topics
        // A null or empty topic gets the "none specified" label, but the editor below receives an
        // empty string so that placeholder is never submitted as a topic.
        val topics = if (topicText == null || topicText.isEmpty()) resources.getString(R.string.nonespecified) else topicText
        setTextView(mTopicText!!, getString(R.string.specificTopics), topics)
        val editTopics = if (topicText == null || topicText.isEmpty()) "" else topicText
        mEditTopicText!!.setText(editTopics)
        // Runs again on every discard or failed update; the replace in showTutorBioFragment keeps
        // a single bio in the container.
        showTutorBioFragment(mAppointment!!.tutor)
    }

    private fun setupCancelAndRescheduleButtons() {
        val status = mAppointment!!.status
        // Substring checks, so any status containing "cancel" or "declined" hides the button.
        if (status.contains("cancel")
                || status.contains("declined")) {
            mCancelAppointmentButton!!.visibility = View.GONE
        } else {
            mCancelAppointmentButton!!.visibility = View.VISIBLE
        }
    }

    /**
     * The edit link is hidden when the appointment starts less than two days from now. For
     * example, at Monday 10:00 currentCal becomes Wednesday 10:00, so a Wednesday 09:00
     * appointment hides the link and a Wednesday 11:00 one keeps it. On a parse error
     * appointmentCal keeps its initial Utility.getCalendar() value.
     */
    private fun setupEditSummaryButton() {
        val format = Utility.getDateFormat("yyyy-MM-dd'T'HH:mm:ss")
        val currentCal = Utility.getCalendar()
        val appointmentCal = Utility.getCalendar()
        currentCal.add(Calendar.DATE, 2) //current time + 2 days
        try {
            appointmentCal.time = format.parse(mAppointment!!.time)
        } catch (e: ParseException) {
            e.printStackTrace()
        }

        val status = mAppointment!!.status
        if (status == null
                ||
                status.contains("cancel") ||
                status.contains("declined") ||
                currentCal > appointmentCal) {
            // This method only ever hides the link; it never makes it visible.
            mEditAppointmentText!!.visibility = View.GONE
        }
    }

    /**
     * Builds the duration, a space, the minutes string, then the plural credits string in
     * parentheses. For "30", with c credits from Utility.convertTutorLengthToCredits, that is "30
     * <minutes> (<c credits>)".
     */
    private fun formatSessionLength(duration: String): String {
        val credit = Utility.convertTutorLengthToCredits(duration)
        val creditString = resources.getQuantityString(R.plurals.credits, credit, credit)
        return duration + " " + getString(R.string.minutes) + " (" + creditString + ")"
    }

    private fun showTutorBioFragment(tutor: Tutor?) {
        val args = Bundle()
        args.putSerializable(TutorBioFragment.KEY_TUTOR, tutor)
        // The bio is shown with its buttons hidden, since this screen only summarizes the
        // appointment.
        args.putBoolean("KEY_HIDE_BUTTONS", true)

        val tutorBioFragment = TutorBioFragment()
        tutorBioFragment.arguments = args
        val ft = childFragmentManager.beginTransaction()
        // replace with a fixed tag swaps out any earlier bio instead of stacking a new one on each
        // call.
        ft.replace(R.id.fragment_tutor_bio_container, tutorBioFragment, TAG_FRAGMENT_TUTOR_BIO)
        ft.commit()
    }


    /**
     * tutoringFocus (labels) and tutoringFocusSlugs are read as parallel arrays, so one index
     * selects both the spinner row and the label text.
     */
    private fun displayAppointmentFocus() {
        val adapter = ArrayAdapter(activity!!, R.layout.adapter_spinner_item,
                resources.getStringArray(R.array.tutoringFocus))
        mEditFocusSpinner.adapter = adapter

        val focus = getSpinnerRowForSlug(mAppointment!!.focus)
        mEditFocusSpinner.setSelection(focus)
        setTextView(mFocusText!!, getString(R.string.focus), resources.getStringArray(R.array.tutoringFocus)[focus])
    }

    /**
     * Linear search over the slugs; a null or unknown focus falls back to row 0, so the first
     * focus label is shown and preselected.
     */
    private fun getSpinnerRowForSlug(focus: String?): Int {
        val focusSlugs = resources.getStringArray(R.array.tutoringFocusSlugs)
        for (i in focusSlugs.indices) {
            if (focusSlugs[i] == focus) {
                return i
            }
        }
        return 0
    }


    private fun setTextView(textView: TextView, key: String, data: String) {
        // The spans are set before appending, and SPAN_EXCLUSIVE_EXCLUSIVE keeps the appended text
        // from inheriting them, so only the key is bold and dark.
        val builder = SpannableStringBuilder(key)
        builder.setSpan(StyleSpan(Typeface.BOLD), 0, builder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        builder.setSpan(
                ForegroundColorSpan(textView.context.resources.getColor(R.color.font_content_color_dark)),
                0, builder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        builder.append(" ")
        builder.append(data)
        textView.text = builder
    }

    /**
     * The editors already hold the stored values, filled by setupAppointmentDetails or left by the
     * last successful save.
     */
    private fun editDetails() {
        mFocusText!!.visibility = View.GONE
        mTopicText!!.visibility = View.GONE
        mEditAppointmentText!!.visibility = View.GONE
        mCancelAppointmentButton!!.visibility = View.GONE
        mEditFocusSpinner.visibility = View.VISIBLE
        mEditTopicText!!.visibility = View.VISIBLE
        mSaveChangesButton!!.visibility = View.VISIBLE
        mDiscardChangesButton!!.visibility = View.VISIBLE
    }

    /**
     * On success, the edited focus and topic are shown directly from the edit widgets and stored in
     * mAppointment. On failure or discard, setupAppointmentDetails resets the labels, spinner and
     * topic editor to the stored appointment and re-adds the bio fragment.
     */
    private fun restoreAppointmentDetails(updateSuccessful: Boolean) {
        if (updateSuccessful) {
            // The spinner position indexes both the label array and the slug array, matching how
            // the request was built.
            val updatedFocus = mEditFocusSpinner.selectedItemPosition
            mFocusText = view!!.findViewById(R.id.txt_tutor_appointment_summary_focus)
            setTextView(mFocusText!!, getString(R.string.focus), resources.getStringArray(R.array.tutoringFocus)[updatedFocus])
            var updatedTopic = mEditTopicText!!.text.toString()
            // copy keeps every other field; the stored topic is the text exactly as typed, even
            // when empty.
            mAppointment = mAppointment!!.copy(focus = resources.getStringArray(R.array.tutoringFocusSlugs)[updatedFocus], topics = updatedTopic)
            mTopicText = view!!.findViewById(R.id.txt_tutor_appointment_summary_topics)
            // The placeholder replaces only the displayed text; mAppointment keeps the empty
            // topic.
            if (updatedTopic.isEmpty()){ updatedTopic = getString(R.string.nonespecified) }
            setTextView(mTopicText!!, getString(R.string.specificTopics), updatedTopic)
        }
        else {
            setupAppointmentDetails()
        }

        // Both branches end by returning the screen to read-only mode.
        mFocusText!!.visibility = View.VISIBLE
        mTopicText!!.visibility = View.VISIBLE
        mEditAppointmentText!!.visibility = View.VISIBLE
        mCancelAppointmentButton!!.visibility = View.VISIBLE
        mEditFocusSpinner.visibility = View.GONE
        mEditTopicText!!.visibility = View.GONE
        mSaveChangesButton!!.visibility = View.GONE
        mDiscardChangesButton!!.visibility = View.GONE
    }

    /**
     * The focus is sent as the slug at the spinner's index, and the topic as raw editor text. The
     * call runs asynchronously, and Retrofit delivers the callbacks on Android's main thread, so
     * they can touch views directly.
     */
    private fun updateTutorAppointmentDetails(){
        val updateFocusPosition = mEditFocusSpinner.selectedItemPosition
        val appointmentId = mAppointment!!.id
        val focus = resources.getStringArray(R.array.tutoringFocusSlugs)[updateFocusPosition]
        val topic = mEditTopicText!!.text.toString()
        Interactors.getClient().updateTutorAppointment(appointmentId, focus, topic).enqueue(object: Callback<ResponseBody>{
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                // A screen left meanwhile has nothing left to show.
                if (!isAdded) return
                if (response.isSuccessful){
                    Toast.makeText(activity, getString(R.string.appointmentUpdated), Toast.LENGTH_LONG).show()
                    restoreAppointmentDetails(true)
                    // Posted only after the local rows already show the new values.
                    BusProvider.post(TutorEvent.GetTutoringAppointmentEvent())
                }else{
                    // A non-2xx response is handled exactly like a network failure: the same toast
                    // and a rebuild from the unchanged mAppointment.
                    Toast.makeText(activity, getString(R.string.failedToConnect), Toast.LENGTH_LONG).show()
                    restoreAppointmentDetails(false)
                }
            }

            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                // Same guard as in onResponse, so no views or resources are touched once the
                // fragment is detached.
                if (!isAdded) return
                Toast.makeText(activity, getString(R.string.failedToConnect), Toast.LENGTH_LONG).show()
                restoreAppointmentDetails(false)
            }
        })
    }

    override val fragmentName: String
        get() = "Tutoring - Appointment Summary"

    companion object {
        /**
         * Argument key read in onCreate to obtain the Appointment.
         */
        const val KEY_APPOINTMENT_DATA = "KEY_APPOINTMENT_DATA"
        /**
         * Tag used when replacing the bio fragment in its container.
         */
        const val TAG_FRAGMENT_TUTOR_BIO = "TAG_FRAGMENT_TUTOR_BIO"
    }
}
