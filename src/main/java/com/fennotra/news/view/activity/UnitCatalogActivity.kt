package com.fennotra.news.view.activity

import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import com.fennotra.news.AppController
import com.fennotra.news.R
import com.fennotra.news.mixin.Interactors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Lists the user's active units. Each start refreshes them from the server off the main thread,
 * then lists them again.
 */
class UnitCatalogActivity : ActionBarFragmentActivity(), CoroutineScope by MainScope() {

    private lateinit var mUnitList: ListView
    private var refreshJob: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_unit_catalog)
        title = getString(R.string.sidenav_units)

        mUnitList = findViewById(R.id.unit_catalog_list)
        mUnitList.emptyView = findViewById(R.id.unit_catalog_empty)
        // The cached units show at once; the refresh replaces them.
        showActiveUnits()
    }

    override fun onStart() {
        super.onStart()
        if (refreshJob?.isActive == true) {
            return
        }
        refreshJob = launch {
            withContext(Dispatchers.IO) { refreshActiveUnits() }
            showActiveUnits()
        }
    }

    override fun onDestroy() {
        cancel()
        super.onDestroy()
    }

    // Refreshes the cached active units; any failure is silently ignored.
    private suspend fun refreshActiveUnits() {
        runCatching {
            Interactors.client.getUserInfo().execute().run {
                // A null body or null activeUnits leaves the cached value untouched.
                body()?.run {
                    activeUnits?.let { AppController.get().cacheManager.setActiveUnits(it) }
                }
            }
        }
    }

    private fun showActiveUnits() {
        val names = AppController.get().cacheManager.activeUnits.map { it.displayName.orEmpty() }
        mUnitList.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, names)
    }
}
