package com.fennotra.news.view.activity

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.analytics.HitBuilders
import com.fennotra.news.AppController
import com.fennotra.news.view.fragment.VoxyProgressDialog
import com.fennotra.news.view.fragment.VpaPopupFragment

/**
 * Base of the app's screens: analytics events, the loading dialog and the forced level test.
 */
open class ActionBarFragmentActivity : AppCompatActivity() {

    private var loadingDialog: VoxyProgressDialog? = null

    /**
     * Sends a custom event; it goes to Google Analytics like createGoogleAnalyticsEvent.
     */
    open fun sendCustomEvent(category: String, action: String, label: String) {
        createGoogleAnalyticsEvent(category, action, label)
    }

    open fun createGoogleAnalyticsEvent(category: String, action: String, label: String) {
        AppController.get().getTracker().send(
            HitBuilders.EventBuilder()
                .setCategory(category)
                .setAction(action)
                .setLabel(label)
                .build()
        )
    }

    /**
     * Shows a progress dialog with the message, replacing one already shown. Skipped once the
     * state is saved, when no dialog can be added.
     */
    open fun showLoadingDialog(message: String) {
        hideLoadingDialog()
        if (supportFragmentManager.isStateSaved) {
            return
        }
        val dialog = VoxyProgressDialog()
        dialog.arguments = Bundle().apply { putString(VoxyProgressDialog.KEY_MESSAGE, message) }
        dialog.show(supportFragmentManager, TAG_LOADING_DIALOG)
        loadingDialog = dialog
    }

    /**
     * Closes the progress dialog, also one restored after a recreation; safe after the state is
     * saved or the screen is gone.
     */
    open fun hideLoadingDialog() {
        val dialog = loadingDialog
            ?: supportFragmentManager.findFragmentByTag(TAG_LOADING_DIALOG) as VoxyProgressDialog?
        dialog?.dismissAllowingStateLoss()
        loadingDialog = null
    }

    /**
     * A user who must take the level test gets the "Test my level" popup.
     */
    open fun takeUserToForcedVpaActivity() {
        if (supportFragmentManager.isStateSaved) {
            return
        }
        VpaPopupFragment().show(supportFragmentManager, TAG_VPA_POPUP)
    }

    companion object {
        const val TAG_LOADING_DIALOG = "TAG_LOADING_DIALOG"
        const val TAG_VPA_POPUP = "TAG_VPA_POPUP"
    }
}
