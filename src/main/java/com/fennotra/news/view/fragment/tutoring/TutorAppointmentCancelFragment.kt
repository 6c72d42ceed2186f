/*
 * Lets the user cancel the tutoring appointment passed in the fragment arguments, giving a reason
 * by choosing a radio option or typing one. The radio group listener and the text watcher enable
 * the cancel button only while a usable reason exists. Pressing cancel first checks whether the
 * appointment is less than a day away; if it is, a warning dialog whose positive button repeats
 * the cancel with that check bypassed is shown instead. The request step logs an analytics event,
 * shows a non-cancelable progress dialog and enqueues the cancel call. Its callback dismisses the
 * dialog and shows a toast; on success it also refreshes preferences and posts events on the bus.
 */
package com.fennotra.news.view.fragment.tutoring

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Toast

import com.google.android.gms.analytics.HitBuilders
import com.fennotra.news.AppController
import com.fennotra.news.R
import com.fennotra.news.api.VoxyApiHelper
import com.fennotra.news.mixin.BusProvider
import com.fennotra.news.mixin.Interactors
import com.fennotra.news.mixin.Utility
import com.fennotra.news.model.Appointment
import com.fennotra.news.model.TutorEvent
import com.fennotra.news.view.fragment.VoxyFragment
import com.fennotra.news.view.fragment.VoxyMessageDialogFragment
import com.fennotra.news.view.fragment.VoxyProgressDialog

import java.text.ParseException
import java.util.Calendar

import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class TutorAppointmentCancelFragment : VoxyFragment(), RadioGroup.OnCheckedChangeListener, TextWatcher {

    private var mAppointment: Appointment? = null
    private var mCancelButton: Button? = null
    private var mOptionChecked: View? = null
    private var mOtherReasonEditText: EditText? = null
    private var mProgressDialog: VoxyProgressDialog? = null

    override val fragmentName: String
        get() = "Tutoring - Cancel"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // cancelSession and isLessThan24hrToAppointment dereference this with !!, so it must be
        // set here; a missing arguments bundle throws.
        mAppointment = arguments!!.getSerializable(KEY_APPOINTMENT_DATA) as Appointment?
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.fragment_tutor_appointment_cancel, container,
                false)

        rootView.findViewById<RadioGroup>(R.id.radioGroup).setOnCheckedChangeListener(this)
        rootView.findViewById<Button>(R.id.btn_tutor_appointment_cancel_nevermind)
                .setOnClickListener { fragmentManager!!.popBackStack() }
        mCancelButton = rootView.findViewById(R.id.btn_tutor_appointment_cancel_cancel)
        // false keeps the under-24-hour check; only the warning dialog's positive button passes
        // true.
        mCancelButton!!.setOnClickListener { cancelSession(false) }
        mOtherReasonEditText = rootView.findViewById(R.id.etxt_other_option)
        // Typing in the other-reason field triggers afterTextChanged, which switches the cancel
        // button on or off.
        mOtherReasonEditText!!.addTextChangedListener(this)

        return rootView
    }

    /**
     * Runs from the network callback for both outcomes, with the result reduced to a single flag.
     */
    fun onCancelTutorAppointmentLoadedEvent(success: Boolean) {
        // A screen closed meanwhile has no dialog, toast or back stack to use; a cancellation
        // still refreshes the preferences.
        if (!isAdded) {
            if (success) VoxyApiHelper.requestPreferences()
            return
        }
        // The dialog is dismissed on both success and failure; after a rotation it is the copy
        // restored under its tag.
        (fragmentManager!!.findFragmentByTag("voxy_progress_dialog") as VoxyProgressDialog?)?.dismiss()

        if (success) {
            VoxyApiHelper.requestPreferences()
            Toast.makeText(activity, getString(R.string.appointmentCanceled), Toast.LENGTH_LONG).show()
            // Navigation goes through a bus event carrying this fragment manager rather than
            // popping the back stack here.
            BusProvider.post(TutorEvent.PopBackStackEvent(fragmentManager!!))
        } else {
            Toast.makeText(activity, getString(R.string.failedToConnect), Toast.LENGTH_LONG).show()
        }
    }

    /**
     * bypassTimeCheck is true only when the user has confirmed the warning dialog.
     */
    private fun cancelSession(bypassTimeCheck: Boolean) {
        if (bypassTimeCheck || !isLessThan24hrToAppointment) {
            createGoogleAnalyticsEvent()
            displayProgressDialog()

            // cancellationReason needs mOptionChecked, which onCheckedChanged sets in the same
            // call that enables the button.
            Interactors.client
                    .cancelTutorAppointment(mAppointment!!.id, cancellationReason)
                    .enqueue(object : Callback<ResponseBody> {
                        override fun onResponse(call: Call<ResponseBody>,
                                                response: Response<ResponseBody>) {
                            if (response.isSuccessful) {
                                onCancelTutorAppointmentLoadedEvent(true)
                                // Posted after the back-stack event that the success branch of
                                // onCancelTutorAppointmentLoadedEvent sends.
                                BusProvider.post(TutorEvent.BookTutoringAppointmentButtonClickEvent())
                            } else {
                                onCancelTutorAppointmentLoadedEvent(false)
                            }
                        }

                        override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                            onCancelTutorAppointmentLoadedEvent(false)
                        }
                    })

        } else {
            displayLessThan24hrDialog()
        }
    }

    private fun displayProgressDialog() {
        val args = Bundle()
        args.putString(VoxyProgressDialog.KEY_MESSAGE, getString(R.string.pleasewait))

        // The tag lets onCancelTutorAppointmentLoadedEvent find this dialog, including a copy
        // restored after rotation.
        mProgressDialog = VoxyProgressDialog()
        mProgressDialog!!.arguments = args
        mProgressDialog!!.show(fragmentManager!!, "voxy_progress_dialog")
        // Non-cancelable, so the dialog stays up until the callback dismisses it.
        mProgressDialog!!.isCancelable = false
    }

    private val cancellationReason: String
        get() {
            // For the other option the typed text is sent; any other choice sends the label of the
            // checked radio button.
            return if (mOptionChecked!!.id == R.id.radiobtn_other_option) {
                mOtherReasonEditText!!.text.toString()
            } else {
                (mOptionChecked as RadioButton).text.toString()
            }
        }

    private fun createGoogleAnalyticsEvent() {
        val tracker = AppController.get().getTracker()

        // Build and send the appointment cancellation event
        tracker.send(HitBuilders.EventBuilder().setCategory("live_tutoring").setAction("appointment")
                .setLabel("cancelled").setValue(1)
                .build())
    }

    private fun displayLessThan24hrDialog() {
        val listener = object : VoxyMessageDialogFragment.DialogFinishedListener {

            override fun onDialogPositive() {
                cancelSession(true)
            }

            override fun onDialogNegative() {
                fragmentManager!!.popBackStack()
            }
        }

        val dialog = VoxyMessageDialogFragment.newInstance(getString(R.string.cancelSession),
                getString(R.string.tutoringTimeWarning), getString(R.string.yescta))
        dialog.setListener(listener)
        dialog.setNegativeCTA(getString(R.string.no))
        dialog.show(fragmentManager!!, "")
    }

    /**
     * True when the day-shifted calendar is later than the parsed appointment time.
     */
    private val isLessThan24hrToAppointment: Boolean
        get() {
            val sf = Utility.getDateFormat("yyyy-MM-dd'T'HH:mm:ss")
            Utility.setTimeZone(sf)
            val calendar = Utility.calendar
            val appointmentTime = Utility.calendar
            // Example: if calendar starts at 10:00 Monday, after this it reads 10:00 Tuesday, so
            // an appointment at 09:00 Tuesday yields true and one at 11:00 Tuesday yields false.
            calendar.add(Calendar.DATE, 1)
            try {
                appointmentTime.time = sf.parse(mAppointment!!.time)
            } catch (e: ParseException) {
                e.printStackTrace()
            }

            return calendar.compareTo(appointmentTime) > 0
        }

    override fun onCheckedChanged(group: RadioGroup, checkedId: Int) {
        // NO_ID arrives when the selection is cleared, which disables the button.
        mCancelButton!!.isEnabled = checkedId != View.NO_ID

        // Choosing other enables the text field, and the button then depends on whether the field
        // already holds text.
        if (checkedId == R.id.radiobtn_other_option) {
            mOtherReasonEditText!!.isEnabled = true
            mCancelButton!!.isEnabled = mOtherReasonEditText!!.text != null && mOtherReasonEditText!!.text.length > 0
        } else {
            mOtherReasonEditText!!.isEnabled = false
        }

        // Stored after the button update; cancellationReason reads this view to build the reason.
        mOptionChecked = group.findViewById(checkedId)

    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

    /**
     * Only the other-reason field is watched, so the button follows whether the typed reason is
     * non-empty.
     */
    override fun afterTextChanged(s: Editable) {
        mCancelButton!!.isEnabled = s.toString().isNotEmpty()
    }

    companion object {

        /**
         * Argument key for the Serializable Appointment that onCreate reads.
         */
        const val KEY_APPOINTMENT_DATA = "KEY_APPOINTMENT_DATA"
    }
}
