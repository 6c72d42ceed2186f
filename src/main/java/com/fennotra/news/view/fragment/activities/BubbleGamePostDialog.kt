/*
 * Shows the end-of-game results from a list of WordPopAnswer that newInstance stores in the
 * arguments bundle. onCreateView adds one row per answer with its word and points, sums the points
 * into the total, and wires Next and Back to dismiss the dialog before calling the listener. The
 * listener is the one given to setPostDialogEventListener or, when none is set, the first fragment
 * in the same fragment manager that implements the interface. Back and outside taps do not cancel
 * it, so one of the two callbacks is the way out.
 */
package com.fennotra.news.view.fragment.activities

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.fennotra.news.R
import com.fennotra.news.model.WordPopAnswer

/**
 * Shown when Word Pop ends: each answered word with its points, the total, and Next (hand the
 * results on) or Back (leave the lesson).
 */
class BubbleGamePostDialog : DialogFragment() {

    /**
     * Each button click dismisses the dialog first and then calls one of these methods, if a
     * listener is found.
     */
    interface OnPostDialogEventListener {
        fun onNextClick()
        fun onBackTapped()
    }

    /**
     * Held only in memory and never saved, so it is null after recreation until set again;
     * listener() then falls back to the fragment lookup.
     */
    private var mListener: OnPostDialogEventListener? = null

    fun setPostDialogEventListener(l: OnPostDialogEventListener) {
        mListener = l
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only Next or Back close it.
        isCancelable = false
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.dialog_bubble_game_post, container, false)
        // The safe cast and filterIsInstance drop anything that is not a WordPopAnswer, and
        // missing arguments give an empty list, which means no rows and a total of 0.
        val answers = (arguments?.getSerializable(KEY_ANSWERS) as? ArrayList<*>)
                ?.filterIsInstance<WordPopAnswer>() ?: emptyList()

        val list = view.findViewById<LinearLayout>(R.id.post_answers)
        for (answer in answers) {
            // The row is inflated against the list so it takes that parent's layout params, but it
            // is not attached until addView.
            val row = inflater.inflate(R.layout.dialog_bubble_game_post_row, list, false)
            row.findViewById<TextView>(R.id.txt_post_word).text = answer.getWordString()
            row.findViewById<TextView>(R.id.txt_post_points).text =
                    getString(R.string.player_post_points, answer.getPoints())
            list.addView(row)
        }

        // Sums every answer's points; for example, answers worth 30 and 50 show a total of 80.
        view.findViewById<TextView>(R.id.txt_post_total).text =
                getString(R.string.player_post_total, answers.sumOf { it.getPoints() })

        view.findViewById<View>(R.id.btn_post_next).setOnClickListener {
            // Looked up before dismissing, while the dialog still belongs to the fragment manager
            // that the fallback lookup reads.
            val l = listener()
            // Allowing state loss keeps a click that arrives after the state is saved from
            // throwing.
            dismissAllowingStateLoss()
            l?.onNextClick()
        }
        view.findViewById<View>(R.id.btn_post_back).setOnClickListener {
            val l = listener()
            dismissAllowingStateLoss()
            l?.onBackTapped()
        }
        return view
    }

    /**
     * The listener set, or else the fragment beside this dialog that listens (a retained game
     * fragment does not set it again after recreation).
     */
    private fun listener(): OnPostDialogEventListener? {
        // The cast binds tighter than ?:, so it applies only to the lookup result; with no
        // matching fragment the result is null and the button only dismisses.
        return mListener ?: parentFragmentManager.fragments
                .firstOrNull { it is OnPostDialogEventListener } as OnPostDialogEventListener?
    }

    companion object {
        private const val KEY_ANSWERS = "answers"

        fun newInstance(answers: Array<WordPopAnswer>): BubbleGamePostDialog {
            val args = Bundle()
            // Stored as an ArrayList so Bundle can keep it as a Serializable; onCreateView reads
            // the same key back.
            args.putSerializable(KEY_ANSWERS, ArrayList(answers.asList()))

            val dialog = BubbleGamePostDialog()
            dialog.arguments = args
            return dialog
        }
    }
}
