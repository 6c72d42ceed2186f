/*
 * Shows the personalizing screen, titled with personalizing_title. When newInstance has passed a
 * ModuleProgress, the module's id fills the module line.
 */
package com.fennotra.news.view.needsAnalysis

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import com.fennotra.news.R
import com.fennotra.news.model.ModuleProgress
import com.fennotra.news.view.activity.ActionBarFragmentActivity

/**
 * Shown when only the last needs analysis module is left: the course is being personalized.
 */
class PersonalizingActivity : ActionBarFragmentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_personalizing)
        title = getString(R.string.personalizing_title)

        // Without the extra nothing is written to the module text, so it keeps whatever the layout
        // gives it.
        val moduleProgress = intent.getSerializableExtra(KEY_MODULE_PROGRESS) as ModuleProgress?
        if (moduleProgress != null) {
            findViewById<TextView>(R.id.txt_personalizing_module).text =
                getString(R.string.personalizing_module, moduleProgress.module.id)
        }
    }

    companion object {
        const val KEY_MODULE_PROGRESS = "KEY_MODULE_PROGRESS"

        /**
         * Callers build the launch intent here so the module progress is stored under the key
         * onCreate reads.
         */
        fun newInstance(context: Context, moduleProgress: ModuleProgress): Intent {
            val intent = Intent(context, PersonalizingActivity::class.java)
            intent.putExtra(KEY_MODULE_PROGRESS, moduleProgress)
            return intent
        }
    }
}
