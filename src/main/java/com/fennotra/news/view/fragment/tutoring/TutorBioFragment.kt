/*
 * Inflates the tutor bio layout and fills the name and bio texts from the Tutor stored under
 * KEY_TUTOR in the arguments.
 */
package com.fennotra.news.view.fragment.tutoring

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.fennotra.news.R
import com.fennotra.news.model.Tutor

/**
 * The KEY_TUTOR argument's name and bio. It has no buttons, so KEY_HIDE_BUTTONS changes nothing.
 */
class TutorBioFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_tutor_bio, container, false)
        // Without arguments or without a tutor the value is null, and orEmpty then leaves both
        // texts blank instead of failing.
        val tutor = arguments?.getSerializable(KEY_TUTOR) as Tutor?
        view.findViewById<TextView>(R.id.txt_tutor_bio_name).text = tutor?.name.orEmpty()
        view.findViewById<TextView>(R.id.txt_tutor_bio_text).text = tutor?.bio.orEmpty()
        return view
    }

    companion object {
        const val KEY_TUTOR = "KEY_TUTOR"
    }
}
