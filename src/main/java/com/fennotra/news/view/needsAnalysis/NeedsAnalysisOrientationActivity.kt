package com.fennotra.news.view.needsAnalysis

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.fennotra.news.AppController
import com.fennotra.news.R
import com.fennotra.news.view.activity.ActionBarFragmentActivity

/**
 * The needs analysis start (its first module is not done yet): what it is for, and which needs
 * analysis the user has.
 */
class NeedsAnalysisOrientationActivity : ActionBarFragmentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_needs_analysis_orientation)
        title = getString(R.string.needs_analysis_title)

        val idText = findViewById<TextView>(R.id.txt_needs_analysis_orientation_id)
        val needsAnalysisId = AppController.get().cacheManager.needsAnalysisId
        // The cache reads 0 when no id is stored.
        if (needsAnalysisId != null && needsAnalysisId != 0) {
            idText.text = getString(R.string.needs_analysis_id, needsAnalysisId)
        } else {
            idText.visibility = View.GONE
        }
    }

    companion object {
        fun newInstance(context: Context): Intent {
            return Intent(context, NeedsAnalysisOrientationActivity::class.java)
        }
    }
}
