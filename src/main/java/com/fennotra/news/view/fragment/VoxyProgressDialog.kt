/*
 * Builds its own content view instead of an AlertDialog. onCreate sets a title-less style and
 * turns off cancelling before the dialog exists, and onCreateView fills in the message from the
 * arguments, showing empty text when none is given.
 */
package com.fennotra.news.view.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.fennotra.news.R

/**
 * A spinner with the KEY_MESSAGE argument's text. It cannot be cancelled; its owner dismisses it.
 */
class VoxyProgressDialog : DialogFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A theme of 0 keeps the default dialog theme.
        setStyle(STYLE_NO_TITLE, 0)
        isCancelable = false
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.dialog_voxy_progress, container, false)
        view.findViewById<TextView>(R.id.txt_voxy_progress_message).text = arguments?.getString(KEY_MESSAGE).orEmpty()
        return view
    }

    companion object {
        const val KEY_MESSAGE = "KEY_MESSAGE"
    }
}
