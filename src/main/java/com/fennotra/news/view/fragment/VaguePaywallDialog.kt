package com.fennotra.news.view.fragment

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import com.fennotra.news.R

/**
 * Tells a user without lesson access, who may not see upgrade offers, that lessons are closed;
 * the button only closes it. It uses the theme given with setStyle.
 */
class VaguePaywallDialog : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = if (theme != 0) AlertDialog.Builder(requireActivity(), theme) else AlertDialog.Builder(requireActivity())
        return builder
            .setTitle(R.string.vague_paywall_title)
            .setMessage(R.string.vague_paywall_message)
            .setPositiveButton(R.string.ok, null)
            .create()
    }
}
