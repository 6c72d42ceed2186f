/*
 * newInstance stores the title, message and positive text in the arguments, and setNegativeCTA
 * adds one more key to the same bundle, creating the bundle if none exists. onCreateDialog reads
 * all of them when the dialog is built, and the negative button appears only when that key is
 * present. Button presses reach the listener given to setListener, which is held in a plain field
 * rather than in the arguments.
 */
package com.fennotra.news.view.fragment

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment

/**
 * A title, a message, a positive button and, when set, a negative one; the listener hears which
 * was pressed.
 */
class VoxyMessageDialogFragment : DialogFragment() {

    interface DialogFinishedListener {
        fun onDialogPositive()
        fun onDialogNegative()
    }

    /**
     * Held only in memory, so a fragment recreated by the system starts with no listener and its
     * presses go unheard.
     */
    private var listener: DialogFinishedListener? = null

    fun setListener(l: DialogFinishedListener) {
        listener = l
    }

    /** Adds the negative button; call before the dialog is shown. */
    fun setNegativeCTA(text: String) {
        val args = arguments ?: Bundle().also { arguments = it }
        args.putString(KEY_NEGATIVE_CTA, text)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // requireArguments throws when neither newInstance nor setNegativeCTA has set any
        // arguments.
        val args = requireArguments()
        val builder = AlertDialog.Builder(requireActivity())
            .setTitle(args.getString(KEY_TITLE))
            .setMessage(args.getString(KEY_MESSAGE))
            .setPositiveButton(args.getString(KEY_POSITIVE_CTA)) { _, _ -> listener?.onDialogPositive() }
        val negative = args.getString(KEY_NEGATIVE_CTA)
        if (negative != null) {
            builder.setNegativeButton(negative) { _, _ -> listener?.onDialogNegative() }
        }
        return builder.create()
    }

    companion object {
        private const val KEY_TITLE = "KEY_TITLE"
        private const val KEY_MESSAGE = "KEY_MESSAGE"
        private const val KEY_POSITIVE_CTA = "KEY_POSITIVE_CTA"
        private const val KEY_NEGATIVE_CTA = "KEY_NEGATIVE_CTA"

        fun newInstance(title: String, message: String, positiveCta: String): VoxyMessageDialogFragment {
            val dialog = VoxyMessageDialogFragment()
            dialog.arguments = Bundle().apply {
                putString(KEY_TITLE, title)
                putString(KEY_MESSAGE, message)
                putString(KEY_POSITIVE_CTA, positiveCta)
            }
            return dialog
        }
    }
}
