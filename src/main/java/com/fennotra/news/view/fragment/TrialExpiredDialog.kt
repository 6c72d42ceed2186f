package com.fennotra.news.view.fragment

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment

/**
 * Tells a user whose trial has ended that lessons are closed. The button only closes it: an
 * AlertDialog button dismisses the dialog, and that removes the fragment.
 */
class TrialExpiredDialog : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = requireArguments()
        return AlertDialog.Builder(requireActivity())
            .setTitle(args.getString(KEY_TITLE))
            .setMessage(args.getString(KEY_MESSAGE))
            .setPositiveButton(args.getString(KEY_CTA), null)
            .create()
    }

    companion object {
        private const val KEY_TITLE = "KEY_TITLE"
        private const val KEY_MESSAGE = "KEY_MESSAGE"
        private const val KEY_CTA = "KEY_CTA"

        fun newInstance(title: String, message: String, cta: String): TrialExpiredDialog {
            val dialog = TrialExpiredDialog()
            dialog.arguments = Bundle().apply {
                putString(KEY_TITLE, title)
                putString(KEY_MESSAGE, message)
                putString(KEY_CTA, cta)
            }
            return dialog
        }
    }
}
