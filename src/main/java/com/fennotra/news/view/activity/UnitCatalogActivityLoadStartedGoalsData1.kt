package com.fennotra.news.view.activity

import com.fennotra.news.AppController
import com.fennotra.news.mixin.Interactors

// Refreshes the cached active units; any failure is silently ignored.
suspend fun unitCatalogActivityLoadStartedGoalsData1() {
	runCatching {
		Interactors.client.getUserInfo().execute().run {
			// A null body or null activeUnits leaves the cached value untouched.
			body()?.run {
				activeUnits?.let { AppController.get().cacheManager.setActiveUnits(it) }
			}
		}
	}
}
