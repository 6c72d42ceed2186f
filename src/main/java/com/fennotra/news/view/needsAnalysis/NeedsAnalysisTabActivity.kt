/*
 * Shows the needs analysis modules as a plain text list. It reads the NeedsAnalysisProgress extra
 * that newInstance puts in the intent and turns each module progress into one line. Each line uses
 * the complete or the open string, filled with the module's id, and an ArrayAdapter feeds the
 * lines to the ListView.
 */
package com.fennotra.news.view.needsAnalysis

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import com.fennotra.news.R
import com.fennotra.news.model.NeedsAnalysisProgress
import com.fennotra.news.view.activity.ActionBarFragmentActivity

/**
 * The needs analysis modules, in order, each marked complete or to do.
 */
class NeedsAnalysisTabActivity : ActionBarFragmentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_needs_analysis_tab)
        title = getString(R.string.needs_analysis_title)

        // Null when the activity is started without the extra; orEmpty then yields no rows, which
        // leaves an empty list.
        val progress = intent.getSerializableExtra(KEY_PROGRESS) as NeedsAnalysisProgress?
        val rows = progress?.moduleProgresses.orEmpty().map {
            // A module with isComplete true gets needs_analysis_module_complete and any other gets
            // needs_analysis_module_open, each formatted with module.id.
            getString(
                if (it.isComplete) R.string.needs_analysis_module_complete else R.string.needs_analysis_module_open,
                it.module.id
            )
        }
        findViewById<ListView>(R.id.list_needs_analysis_modules).adapter =
            ArrayAdapter(this, android.R.layout.simple_list_item_1, rows)
    }

    companion object {
        const val KEY_PROGRESS = "KEY_PROGRESS"

        /**
         * The progress travels as an intent extra under KEY_PROGRESS and is read back with
         * getSerializableExtra in onCreate.
         */
        fun newInstance(context: Context, progress: NeedsAnalysisProgress): Intent {
            val intent = Intent(context, NeedsAnalysisTabActivity::class.java)
            intent.putExtra(KEY_PROGRESS, progress)
            return intent
        }
    }
}
