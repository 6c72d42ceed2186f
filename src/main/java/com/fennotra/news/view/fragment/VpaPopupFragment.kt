package com.fennotra.news.view.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import com.fennotra.news.R
import com.fennotra.news.mixin.Interactors
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class VpaPopupFragment : VoxyDialogFragment(), View.OnClickListener {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        // A DialogFragment's dialog is built before onCreateView runs, so its title can be set
        // here.
        dialog!!.setTitle(inflater.context.getString(R.string.testmylevel))
        val view = inflater.inflate(R.layout.vpa_popup, container, false)
        view.findViewById<View>(R.id.button).setOnClickListener(this)
        return view
    }

    override fun onClick(view: View) {
        // The toast appears at once; the request's result is not awaited (a failure is ignored),
        // and dismissing the dialog does not cancel it.
        Toast.makeText(view.context, getString(R.string.reminderSent), Toast.LENGTH_LONG).show()
        Interactors.client.sendReminderEmail("vpa_cross_sell").subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe({}, {})
        dialog!!.dismiss()
    }
}
