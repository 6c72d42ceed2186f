/*
 * Shows one page of an eight-page pre-login pager, choosing its layout from a page index that
 * comes from the fragment arguments or, after recreation, from saved state. Only page 0 wires up a
 * URL dialog that lets the base and auth URLs in Vars be overridden or cleared. Each change to
 * those URLs is followed by rebuilding Interactors.client through VoxyApi.
 */
package com.fennotra.news.view.fragment

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import com.fennotra.news.R
import com.fennotra.news.api.VoxyApi
import com.fennotra.news.mixin.Interactors
import com.fennotra.news.mixin.Vars
import org.jetbrains.anko.setBackgroundColorResource
import org.jetbrains.anko.sdk27.coroutines.onClick

class PreLoginInfoFragment : VoxyFragment() {

    /**
     * Zero-based page position, restored in onCreateView and saved in onSaveInstanceState under
     * the key "index".
     */
    private var pagerIndex = 0
    /**
     * Counts logo taps toward opening the URL dialog and resets once it opens.
     */
    private var logoClicks = 0

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putInt("index", pagerIndex)
        super.onSaveInstanceState(outState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Saved state wins over arguments, so a recreated fragment keeps the page it showed.
        pagerIndex = if(savedInstanceState != null) {
            savedInstanceState.getInt("index")
        } else {
            arguments!!.getInt(KEY_PAGER_INDEX)
        }
        // Indices 0 to 7 map to the eight page layouts, matching PAGE_COUNT.
        val layoutId = when (pagerIndex) {
            0 -> R.layout.prelogin_one
            1 -> R.layout.prelogin_two
            2 -> R.layout.prelogin_three
            3 -> R.layout.prelogin_four
            4 -> R.layout.prelogin_five
            5 -> R.layout.prelogin_six
            6 -> R.layout.prelogin_seven
            7 -> R.layout.prelogin_eight
            else -> 0
        }
        val root = inflater.inflate(layoutId, container, false)
        if (pagerIndex == 0) {
            setupUrlDialog(root)
        }
        return root
    }

    private fun setupUrlDialog(root: View) {
        val okta = root.findViewById<EditText>(R.id.okta_url_edit)
        val base = root.findViewById<EditText>(R.id.base_url_edit)
        val cancel = root.findViewById<Button>(R.id.cancel)
        val ok = root.findViewById<Button>(R.id.ok)
        // Turns the OK button gray when both fields equal the stored URLs and primary once either
        // differs.
        val checkUrlDiff = {
            val allSame = base.text.toString() == Vars.getBASE_URL() &&
                    okta.text.toString() == Vars.getOKTA_AUTH_URL()
            ok.setBackgroundColorResource(if(allSame) R.color.gray else R.color.primary)
        }
        val dialog = root.findViewById<View>(R.id.url_dialog)
        //Be nosy and show the dialog if it hasn't been hit with the defaults.
        if(Vars.getBASE_URL() != "https://android.api.example/" || Vars.getOKTA_AUTH_URL() != ""){
            dialog.visibility = View.VISIBLE
            checkUrlDiff()
        }
        // Tapping the logo more than seven times shows the dialog and applies the entered URLs.
        val logo = root.findViewById<ImageView>(R.id.logo)
        logo?.setOnClickListener {
            // The counter starts at 0, so taps one to seven raise it to 7 and the eighth tap opens
            // the dialog, applies the fields and resets it.
            if(this.logoClicks > 6){
                this.logoClicks = 0
                dialog.visibility = View.VISIBLE
                ok.callOnClick()
            }
            else {
                ++this.logoClicks
            }
        }

        // Both watchers recolour OK on every edit so it reflects unapplied changes.
        base.addTextChangedListener(object : TextWatcher{
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                checkUrlDiff.invoke()
            }
            override fun afterTextChanged(s: Editable?) {
            }
        })
        okta.addTextChangedListener(object : TextWatcher{
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                checkUrlDiff.invoke()
            }
            override fun afterTextChanged(s: Editable?) {
            }
        })

        ok.onClick {
            // Ensure the base URL has a scheme and a trailing slash.
            val baseString = base.text.toString().let { str ->
                val urlStart = if(str.startsWith("http://")||str.startsWith("https://")) {
                    str
                }
                else {
                    "https://$str"
                }
                if(urlStart.endsWith("/")) urlStart else "$urlStart/"
            }
            // The base URL is stored before the client is rebuilt on the next line.
            Vars.setBASE_URL(baseString)
            Interactors.client = VoxyApi.getVoxyApi()
            Vars.setOKTA_AUTH_URL(okta.text.toString())
            ok.setBackgroundColorResource(R.color.gray)
        }
        cancel.onClick {
            // Clears both overrides, rebuilds the client and hides the dialog.
            Vars.setBASE_URL(null)
            Vars.setOKTA_AUTH_URL(null)
            Interactors.client = VoxyApi.getVoxyApi()
            dialog.visibility = View.GONE
        }
        // Runs after the watchers are registered, so these setText calls fire onTextChanged and
        // recolour OK against the stored URLs.
        base.setText("https://web-stage.app-host.example/")
        okta.setText("https://web-stage.app-host.example/v2/#/login")
    }

    companion object {
        const val PAGE_COUNT = 8
        const val KEY_PAGER_INDEX = "KEY_PAGER_INDEX"
    }
}
