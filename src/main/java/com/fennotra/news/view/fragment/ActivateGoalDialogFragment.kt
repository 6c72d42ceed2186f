/*
 * Asks the user to give up one of their active units so another track can be activated. The dialog
 * lists up to three cached active units, each with a button bound to that unit's first progress
 * entry. A click stores that entry, shows a progress dialog and deletes its active track; only
 * when the delete succeeds is the track id from the arguments activated. On success it sends an
 * analytics event, shows a toast and starts GuideActivity with the new unit. A failure shows a
 * toast and dismisses the progress dialog.
 */
package com.fennotra.news.view.fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import com.google.android.gms.analytics.HitBuilders
import com.fennotra.news.AppController
import com.fennotra.news.R
import com.fennotra.news.mixin.Interactors
import com.fennotra.news.mixin.executeRequest
import com.fennotra.news.model.UnitProgresses
import com.fennotra.news.view.activity.GuideActivity

class ActivateGoalDialogFragment : VoxyDialogFragment() {
    /**
     * Track id from the KEY_ACTIVATE_UNIT argument; it is 0 until onCreateView reads it.
     */
    private var mTrackIdToActivate = 0
    private var mProgressDialog: VoxyProgressDialog? = null
    /**
     * Set by a row's click listener just before the requests start; removeTrackRequest
     * dereferences it without a null check.
     */
    private var unitToDelete: UnitProgresses? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.dialog_activate_goals_fragment, container, false)
        mTrackIdToActivate = arguments!!.getInt(KEY_ACTIVATE_UNIT)
        val activeUnits = AppController.get().cacheManager.activeUnits
        dialog?.setTitle(getString(R.string.notSoFast))
        val btnGoalNevermind = view.findViewById<Button>(R.id.btn_goal_nevermind)
        btnGoalNevermind.setOnClickListener { dismiss() }
        // With no cached active units there is nothing to swap out, so the dialog reports an error
        // and closes.
        if (activeUnits.isEmpty()) {
            Toast.makeText(requireActivity(), R.string.error_something_wrong, Toast.LENGTH_SHORT).show()
            dismiss()
            return view
        }
        val txtGoalOne = view.findViewById<TextView>(R.id.txt_goal_title_one)
        txtGoalOne.text = activeUnits[0].displayName
        val btnGoalShuffleOne = view.findViewById<Button>(R.id.btn_goal_remove_one)
        // Each button targets only the first progress entry of its unit.
        btnGoalShuffleOne.setOnClickListener(ShuffleGoalOnClickListener(activeUnits[0].unitProgresses[0]))
        // Rows are filled in order and the method returns as soon as the list runs out. Rows past
        // the list's size keep their layout defaults, and units after the third are not shown.
        if (activeUnits.size == 1) return view
        val txtGoalTwo = view.findViewById<TextView>(R.id.txt_goal_title_two)
        txtGoalTwo.text = activeUnits[1].displayName
        val btnGoalShuffleTwo = view.findViewById<Button>(R.id.btn_goal_remove_two)
        btnGoalShuffleTwo.setOnClickListener(ShuffleGoalOnClickListener(activeUnits[1].unitProgresses[0]))
        if (activeUnits.size == 2) return view
        val txtGoalThree = view.findViewById<TextView>(R.id.txt_goal_title_three)
        txtGoalThree.text = activeUnits[2].displayName
        val btnGoalShuffleThree = view.findViewById<Button>(R.id.btn_goal_remove_three)
        btnGoalShuffleThree.setOnClickListener(ShuffleGoalOnClickListener(activeUnits[2].unitProgresses[0]))
        return view
    }

    private fun shuffleGoals() {
        showProgressDialog()
        removeTrackRequest()
    }

    private fun removeTrackRequest() {
        executeRequest(
                Interactors.getClient().deleteActiveTrack(unitToDelete!!.unitId, unitToDelete!!.trackId),
                {
                    // Activation is chained inside the delete's success callback, so it never runs
                    // if the delete fails.
                    addTrackRequest(mTrackIdToActivate)
                },
                {
                    Toast.makeText(requireActivity(), R.string.error_try_again_later, Toast.LENGTH_SHORT).show()
                    // mProgressDialog was set by showProgressDialog before this request started.
                    mProgressDialog!!.dismiss()
                }
        )
    }

    private fun addTrackRequest(trackId: Int) {
        executeRequest(
                Interactors.getClient().setActiveTrack(trackId),
                {
                    AppController.get().getTracker()
                            .send(HitBuilders.EventBuilder()
                                    .setCategory("Engagement")
                                    .setAction("Activated Unit")
                                    .setLabel(mTrackIdToActivate.toString())
                                    .setValue(0)
                                    .build())
                    Toast.makeText(activity, getString(R.string.new_unit_activated), Toast.LENGTH_LONG).show()
                    // The new track id goes in the unit extra. CLEAR_TOP removes any activities
                    // above an existing GuideActivity in the task.
                    val intent = Intent(activity, GuideActivity::class.java)
                    intent.putExtra("unit", mTrackIdToActivate)
                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                    activity!!.startActivity(intent)
                },
                {
                    Toast.makeText(requireActivity(), R.string.error_try_again_later, Toast.LENGTH_SHORT).show()
                    mProgressDialog!!.dismiss()
                },
                { http_error ->
                    val http_error_msg = http_error?.message ?: getString(R.string.error_try_again_later)
                    // This callback shows the error's own message, or the generic retry text when
                    // there is none.
                    Toast.makeText(requireActivity(), http_error_msg, Toast.LENGTH_SHORT).show()
                    mProgressDialog!!.dismiss()
                }
        )
    }

    private fun showProgressDialog() {
        val args = Bundle()
        args.putString(VoxyProgressDialog.KEY_MESSAGE, getString(R.string.pleasewait))
        val progressDialog = VoxyProgressDialog()
        mProgressDialog = progressDialog
        progressDialog.arguments = args
        progressDialog.show(fragmentManager!!, TAG_DIALOG)
    }

    /**
     * Declared inner so that each row's click can write the fragment's unitToDelete before
     * starting the swap.
     */
    inner class ShuffleGoalOnClickListener(private val unitProgresses: UnitProgresses) : View.OnClickListener {

        override fun onClick(v: View) {
            unitToDelete = unitProgresses
            shuffleGoals()
        }
    }

    companion object {
        const val KEY_ACTIVATE_UNIT = "KEY_ACTIVATE_UNIT"
        const val TAG_DIALOG = "TAG_DIALOG"
    }
}
