package com.fennotra.news.mixin

import com.fennotra.news.AppController
import com.fennotra.news.api.VoxyApi
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Dispatchers

/**
 * Shared handles for the API client, the cache and the coroutine contexts.
 */
object Interactors {

    /**
     * The API client. Rebuilt with VoxyApi.getVoxyApi() whenever the base URL changes.
     * The getter is renamed on the JVM so getClient() can exist beside it.
     */
    @get:JvmName("clientRef")
    @JvmStatic
    var client: VoxyApi = VoxyApi.getVoxyApi()

    @JvmStatic
    fun getClient(): VoxyApi = client

    val cacheManager: CacheManager
        get() = AppController.get().cacheManager

    // Coroutine contexts used to launch background work
    object iCoroutine {
        val IO: CoroutineContext = Dispatchers.IO
    }
}
