/*
 * Shows the last step of a tutoring booking flow: a summary of the chosen session, a tutor bio, a
 * terms checkbox and start-over and book buttons. The appointment data arrives as an Otto bus
 * event through restoreTutorFilterRequestData, which stores it, fills the summary fields and
 * embeds a TutorBioFragment as a child. Booking reads that stored model and sends a Retrofit
 * request. On success the app preferences are updated and bus events are posted, and on failure a
 * toast is shown whose text depends on the HTTP status. The event must arrive before booking is
 * pressed, because booking asserts that the stored model and its fields are non-null.
 */
package com.fennotra.news.view.fragment.tutoring

import android.graphics.Typeface
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.text.style.UnderlineSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.FragmentManager

import com.squareup.otto.Subscribe
import com.fennotra.news.AppController
import com.fennotra.news.R
import com.fennotra.news.mixin.BusProvider
import com.fennotra.news.mixin.Interactors
import com.fennotra.news.mixin.Utility
import com.fennotra.news.model.ScheduleResponse
import com.fennotra.news.model.Tutor
import com.fennotra.news.model.TutorAppointmentDataModel
import com.fennotra.news.model.TutorEvent
import com.fennotra.news.view.fragment.VoxyFragment

import java.text.ParseException

import org.jetbrains.anko.sdk27.coroutines.onCheckedChange
import org.jetbrains.anko.sdk27.coroutines.onClick

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The tutoring appointment confirmation fragment.
 */
class TutorScheduleAppointmentConfirmationFragment : VoxyFragment() {

    private lateinit var mSessionText: TextView
    private lateinit var mDateText: TextView
    private lateinit var mTimeText: TextView
    private lateinit var mFocusText: TextView
    private lateinit var mTopicText: TextView
    private lateinit var mStartOverButton: Button
    private lateinit var mBookAppointmentButton: Button
    private lateinit var mTermsCheckBox: CheckBox

    /**
     * Stays null until a visible instance receives the data event, and bookTutoringAppointment
     * asserts it is non-null.
     */
    private var mTutorAppointmentDataModel: TutorAppointmentDataModel? = null

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {

        val rootView = inflater.inflate(R.layout.fragment_tutor_schedule_appointment_confirmation, container, false)
        mSessionText = rootView.findViewById(R.id.txt_tutoring_confirmation_session)
        mDateText = rootView.findViewById(R.id.txt_tutoring_confirmation_date)
        mTimeText = rootView.findViewById(R.id.txt_tutoring_confirmation_time)
        mFocusText = rootView.findViewById(R.id.txt_tutoring_confirmation_focus)
        mTopicText = rootView.findViewById(R.id.txt_tutoring_confirmation_topic)
        mStartOverButton = rootView.findViewById(R.id.btn_tutoring_confirmation_start_over)
        mBookAppointmentButton = rootView.findViewById(R.id.btn_tutoring_confirmation_book_appt)
        mTermsCheckBox = rootView.findViewById(R.id.check_tutoring_terms)

        mTermsCheckBox.text = buildTermsText()
        // Without LinkMovementMethod the ClickableSpan from buildTermsText would never receive
        // taps.
        mTermsCheckBox.movementMethod = LinkMovementMethod.getInstance()
        // Booking is enabled only while the terms box is checked, and unchecking it disables
        // booking again.
        mTermsCheckBox.onCheckedChange { _, isChecked ->
            mBookAppointmentButton.isEnabled = isChecked
        }

        mStartOverButton.onClick {
            BusProvider.post(TutorEvent.StartOverTutoringAppointmentButtonClickEvent())
            // A null name with POP_BACK_STACK_INCLUSIVE pops every entry on the back stack. The
            // non-null assertion throws if the fragment is no longer attached.
            fragmentManager!!.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        }

        mBookAppointmentButton.onClick {
            bookTutoringAppointment()
        }
        return rootView
    }

    /**
     * Receive data model for bookTutoringAppointment.
     */
    @Subscribe
    fun restoreTutorFilterRequestData(event: TutorAppointmentDataModel) {
        // Events are ignored while the fragment is not user-visible, so a hidden instance neither
        // stores the model nor replaces the bio.
        if (userVisibleHint) {
            mTutorAppointmentDataModel = event
            // Only the first element of length is shown and sent. A first value of "30" would read
            // "30", the minutes string, then the credit count in parentheses.
            if (event.length != null) setTextView(mSessionText,
                    formatSessionLength(event.length!!.first().toString()))
            if (event.date != null) setTextView(mDateText, event.generateConfirmationDate())
            if (event.startTime != null) {
                try {
                    setTextView(mTimeText, event.generateConfirmationStartTime())
                } catch (e: ParseException) {
                    setTextView(mTimeText, event.startTime!!.first())
                }
            }
            if (event.focus != null) setTextView(mFocusText, event.focus)
            if (event.topic != null) {
                // An empty topic shows the "none specified" string, while a null topic leaves the
                // field untouched.
                setTextView(mTopicText, if (event.topic!!.isEmpty())
                    resources.getString(R.string.nonespecified)
                else event.topic!!)
            }
            if (event.tutor != null) showTutorBioFragment(event.tutor!!)
        }
    }

    private fun showTutorBioFragment(tutorData: Tutor) {
        val args = Bundle().apply {
            putSerializable(TutorBioFragment.KEY_TUTOR, tutorData)
            putBoolean("KEY_HIDE_BUTTONS", true)
        }
        val tutorBioFragment = TutorBioFragment()
        tutorBioFragment.arguments = args
        val transaction = childFragmentManager.beginTransaction()
        // A replace with a fixed tag keeps a single bio in the container, even when several events
        // arrive.
        transaction.replace(R.id.fragment_tutor_bio_container, tutorBioFragment,
                TAG_FRAGMENT_TUTOR_BIO)
        transaction.commit()
    }

    private fun setTextView(textView: TextView, value: String?) {
        // The current text, usually the label from the layout, is copied as a plain string. Each
        // call therefore builds on it, so a second call keeps the earlier value, now bold, and
        // appends the new one.
        val spannableStringBuilder = SpannableStringBuilder(textView.text.toString())
        spannableStringBuilder.setSpan(StyleSpan(Typeface.BOLD), 0,
                spannableStringBuilder.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        val color = textView.context.resources.getColor(R.color.font_content_color_dark)
        spannableStringBuilder.setSpan(ForegroundColorSpan(color), 0,
                spannableStringBuilder.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        // The spans are exclusive at both ends, so text appended after them stays unstyled and
        // only the label is bold and coloured.
        spannableStringBuilder.append(" ")
        spannableStringBuilder.append(value)
        textView.text = spannableStringBuilder
    }

    private fun buildTermsText(): SpannableStringBuilder {
        val spannableStringBuilder = SpannableStringBuilder(resources.getString(R.string.ihaveread))
        spannableStringBuilder.append(" ")
        val startLink = spannableStringBuilder.length
        spannableStringBuilder.append(resources.getString(R.string.tutorPolicy))
        spannableStringBuilder.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                BusProvider.post(TutorEvent.TutorChangesAndCancellationPolicyClickEvent())
            }
        }, startLink, spannableStringBuilder.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        spannableStringBuilder.setSpan(UnderlineSpan(), startLink, spannableStringBuilder.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        return spannableStringBuilder
    }

    private fun formatSessionLength(length: String): String {
        val credits = Utility.convertTutorLengthToCredits(length)
        // The credit count is passed both as the plural quantity and as the format argument.
        val text = resources.getQuantityString(R.plurals.credits, credits, credits)
        return length + " " +  getString(R.string.minutes) + " " + "($text)"
    }

    private fun bookTutoringAppointment() {
        // Every field except topic must be present here, or a NullPointerException is thrown
        // before any request is made. The slug is sent as the focus, not the displayed focus text.
        val tutorId: String? = mTutorAppointmentDataModel!!.tutor!!.tutorId
        val duration: String? = mTutorAppointmentDataModel!!.length!!.first().toString()
        val dateTime: String? = mTutorAppointmentDataModel!!.startTime!!.first()
        val focus: String? = mTutorAppointmentDataModel!!.slug
        val topic: String? = mTutorAppointmentDataModel!!.topic
        onBookTutorAppointment(tutorId, duration, dateTime, focus, topic)
    }

    /**
     * Makes a server call to bookTutoringAppointment
     */
    private fun onBookTutorAppointment(tutorId: String?, duration: String?, dateTime: String?, focus: String?, topic: String?) {
        // An unset topic is sent empty; focus and the other arguments must all be non-null, or this
        // throws before the call is enqueued.
        Interactors.getClient().bookTutoringAppointment(tutorId!!, duration!!, dateTime!!, focus!!, topic ?: "").enqueue(object : Callback<ScheduleResponse> {
            override fun onResponse(call: Call<ScheduleResponse>, response: Response<ScheduleResponse>) {
                if (response.isSuccessful) {
                    // The body is assumed to be non-null on a successful response. Preferences are
                    // replaced only when the response carries them.
                    if (response.body()!!.prefs != null) {
                        AppController.get().preferences = response.body()!!.prefs!!
                    }
                    // The back stack event is posted before the booking event, in that order, on
                    // success only.
                    // A screen left meanwhile has no back stack left to pop.
                    fragmentManager?.let { BusProvider.post(TutorEvent.PopBackStackEvent(it)) }
                    BusProvider.post(TutorEvent.BookTutoringAppointmentButtonClickEvent())
                } else {
                    // Status 404 maps to a scheduling conflict and 409 to a conflict for the
                    // student, and any other unsuccessful code keeps the generic connection
                    // message.
                    var errorMessageId = R.string.failedToConnect
                    if (response.code() == 404) {
                        errorMessageId = R.string.schedulingConflict
                    }
                    if (response.code() == 409) {
                        errorMessageId = R.string.studentSchedulingConflict
                    }
                    Toast.makeText(AppController.get(), errorMessageId, Toast.LENGTH_LONG).show()
                }
            }

            override fun onFailure(call: Call<ScheduleResponse>, t: Throwable) {
                // Network errors and other thrown failures share the generic connection message.
                Toast.makeText(AppController.get(), R.string.failedToConnect, Toast.LENGTH_LONG).show()
            }
        })
    }

    companion object {
        /**
         * Tag under which the bio child fragment is placed in its container.
         */
        private const val TAG_FRAGMENT_TUTOR_BIO = "TAG_FRAGMENT_TUTOR_BIO"
    }

    override val fragmentName = "Tutoring - Appointment Confirmation"

}
