/*
 * Shows the result screen after an achievement test. onCreateView reads the test, the goal name
 * and an optional map describing an auto-assigned next unit from the fragment arguments. It
 * derives flags and a percentage score into fields, then fills the header, message, score, unit
 * name and button from them. The set* calls must run before the update* calls, and
 * setRepeatSameUnit before setUnitName, because later steps read fields the earlier ones write.
 * The one button returns to the guide when a unit was auto-assigned and opens the unit catalog
 * otherwise.
 */
package com.fennotra.news.view.fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.fennotra.news.R
import com.fennotra.news.mixin.BusProvider
import com.fennotra.news.model.AchievementTest
import com.fennotra.news.model.TrackEvent
import com.fennotra.news.view.activity.UnitCatalogActivity
import java.util.HashMap

class AchievementTestCompleteFragment : VoxyFragment(), View.OnClickListener {

    private var score: Int = 0
    private var passed: Boolean = false
    private var unitName: String? = null
    /**
     * True when the arguments carried a non-null next-unit map; it decides the button label, the
     * message and where a click leads.
     */
    private var nextUnitWasAutoAssigned: Boolean = false
    /**
     * Written only when a next-unit map exists and otherwise stays false, so the retake message
     * can appear only for auto-assigned units.
     */
    private var repeatSameUnit: Boolean = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.test_complete, container, false)
        // These arguments are set by createInstance; a missing bundle or goal throws here through
        // the non-null assertions.
        val goal = arguments!!.getString(GOAL)!!
        val test = arguments!!.getSerializable(TEST) as AchievementTest
        val nextAutoAssignedUnit = arguments!!.getSerializable(NEXT_AUTO_ASSIGNED_UNIT) as HashMap<*, *>?
        setNextUnitWasAutoAssigned(nextAutoAssignedUnit)
        setRepeatSameUnit(test, nextAutoAssignedUnit)
        setUnitName(goal, nextAutoAssignedUnit)
        setScore(test)
        updateScoreInView(view)
        updateButtonInView(view)
        updateCompleteMessageInView(view)
        updateCompleteHeaderInView(view)
        updateBadgeInView(view)
        val unitNameTextView = view.findViewById<TextView>(R.id.testCompleteUnitName)
        unitNameTextView.text = unitName
        val continueButton = view.findViewById<View>(R.id.testCompleteButton)
        continueButton.setOnClickListener(this)
        return view
    }

    private fun setNextUnitWasAutoAssigned(nextAutoAssignedUnit: HashMap<*, *>?) {
        nextUnitWasAutoAssigned = nextAutoAssignedUnit != null
    }

    private fun setRepeatSameUnit(test: AchievementTest, nextAutoAssignedUnit: HashMap<*, *>?) {
        if (nextAutoAssignedUnit != null)
            // True when the map's goal_id value equals the test's goalId, meaning the learner is
            // sent back to the same goal.
            repeatSameUnit = nextAutoAssignedUnit["goal_id"] == test.goalId
    }

    private fun setUnitName(goal: String, nextAutoAssignedUnit: HashMap<*, *>?) {
        // The goal name is shown unless a different unit was auto-assigned; in that case the map's
        // name entry is used, or null if the map has no such entry.
        unitName = when {
            nextAutoAssignedUnit == null -> goal
            repeatSameUnit -> goal
            else -> nextAutoAssignedUnit["name"] as String?
        }
    }

    private fun setScore(test: AchievementTest) {
        val answers = test.answers
        score = 0
        // Counts the answers marked right and ignores each entry's first component.
        for ((_, isRight) in answers) {
            if (isRight)
                score++
        }
        // Truncates to a whole percentage: 7 of 10 right gives 70 and passes, while 2 of 3 gives
        // 66.67, cut to 66, and fails. With no answers, 0.0/0 is NaN, which toInt turns into 0.
        score = (score.toDouble() / answers.size * 100).toInt()
        passed = score >= REQUIRED_SCORE
    }

    private fun updateCompleteHeaderInView(v: View) {
        val header = if (passed)
            getString(R.string.achievement_test_pass_header)
        else
            getString(R.string.achievement_test_fail_header)
        val completeHeaderTextView = v.findViewById<TextView>(R.id.testCompleteHeader)
        completeHeaderTextView.text = header
    }

    private fun updateCompleteMessageInView(v: View) {
        // On a pass the message depends only on auto-assignment; on a fail it also tells a retake
        // of the same unit apart from a move to a different one.
        val message = if (passed) {
            if (nextUnitWasAutoAssigned)
                getString(R.string.achievement_test_pass_with_auto_assigned_unit_message)
            else
                getString(R.string.achievement_test_pass_message)
        } else {
            if (nextUnitWasAutoAssigned)
                if (repeatSameUnit)
                    getString(R.string.achievement_test_fail_with_retake_unit_message)
                else
                    getString(R.string.achievement_test_fail_with_auto_assigned_unit_message)
            else
                getString(R.string.achievement_test_fail_message)
        }
        val completeMessageTextView = v.findViewById<TextView>(R.id.testCompleteMessage)
        completeMessageTextView.text = message
    }


    private fun updateButtonInView(v: View) {
        // Auto-assignment is checked before the pass result, the same order onClick uses, so the
        // label matches where the button leads.
        val message = when {
            nextUnitWasAutoAssigned -> getString(R.string.achievement_test_continue_to_guide)
            passed -> getString(R.string.achievement_test_continue_to_catalog_pass)
            else -> getString(R.string.achievement_test_continue_to_catalog_fail)
        }
        val testCompleteButton = v.findViewById<TextView>(R.id.testCompleteButton)
        testCompleteButton.text = message
    }

    private fun updateScoreInView(v: View) {
        val scoreLabelTextView = v.findViewById<TextView>(R.id.testCompleteScoreLabel)
        val scoreTextView = v.findViewById<TextView>(R.id.testCompleteScore)
        scoreLabelTextView.text = getString(R.string.achievement_test_score_label)
        scoreTextView.text = "$score%"
    }

    private fun updateBadgeInView(v: View) {
    }

    private fun goToUnitCatalog() {
        val unitCatalogIntent = Intent(activity, UnitCatalogActivity::class.java)
        startActivity(unitCatalogIntent)
    }

    private fun goBackToGuide() {
        // Posts a reload event for the track summary, then finishes the hosting activity.
        BusProvider.post(TrackEvent.ReloadTrackSummaryEvent())
        activity!!.finish()
    }

    override fun onClick(v: View) {
        if (nextUnitWasAutoAssigned) {
            goBackToGuide()
        } else {
            goToUnitCatalog()
        }
    }

    companion object {

        private const val TEST = "test"
        private const val GOAL = "goal"
        private const val NEXT_AUTO_ASSIGNED_UNIT = "nextAutoAssignedUnit"

        /**
         * Minimum percentage needed to pass, inclusive.
         */
        private const val REQUIRED_SCORE = 70

        /**
         * Packs the inputs under the keys onCreateView reads back. A null nextAutoAssignedUnit
         * means no unit was auto-assigned.
         */
        fun createInstance(
                test: AchievementTest,
                goal: String,
                nextAutoAssignedUnit: HashMap<*, *>?): AchievementTestCompleteFragment {
            val instance = AchievementTestCompleteFragment()
            val args = Bundle()
            args.putSerializable(TEST, test)
            args.putString(GOAL, goal)
            args.putSerializable(NEXT_AUTO_ASSIGNED_UNIT, nextAutoAssignedUnit)
            instance.arguments = args
            return instance
        }
    }
}
