package com.fennotra.news.view.activity

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import com.fennotra.news.AppController
import com.fennotra.news.R
import com.fennotra.news.api.VoxyApiHelper
import org.jetbrains.anko.browse

/**
 * The first-use experience: the steps the server sent at sign-in, and a button that ends it and
 * opens the deep link kept at sign-in, or the guide.
 */
class FueActivity : ActionBarFragmentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fue)
        title = getString(R.string.fue_title)

        val steps = AppController.get().cacheManager.fue.steps
        findViewById<TextView>(R.id.txt_fue_steps).text = steps.joinToString("\n")
        findViewById<Button>(R.id.btn_fue_finish).setOnClickListener { finishFue() }
    }

    // Ends sign-in as LoginActivity does for a user past it: the deep link kept at sign-in, or the guide
    private fun finishFue() {
        AppController.get().cacheManager.setFinishedFue()
        VoxyApiHelper.requestPreferences()
        VoxyApiHelper.requestUser()
        VoxyApiHelper.requestFeatures()

        val deepLink = AppController.get().deepLink
        if (!deepLink.isNullOrBlank()) {
            AppController.get().deepLink = null
            browse(deepLink, false)
        } else {
            val intent = Intent(this, GuideActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(intent)
        }
        finish()
    }
}
