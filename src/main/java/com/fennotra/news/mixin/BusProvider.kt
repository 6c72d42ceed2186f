package com.fennotra.news.mixin

import com.squareup.otto.Bus
import com.squareup.otto.ThreadEnforcer

/**
 * The app's Otto bus. Events are posted from the main thread (click handlers and Retrofit
 * callbacks), and subscribers are called on the posting thread.
 */
object BusProvider {
    private val bus = Bus(ThreadEnforcer.ANY)

    fun post(event: Any) {
        bus.post(event)
    }

    fun register(subscriber: Any) {
        bus.register(subscriber)
    }

    // Unregistering an object that is not registered is ignored.
    fun unregister(subscriber: Any) {
        try {
            bus.unregister(subscriber)
        } catch (e: IllegalArgumentException) {
        }
    }
}
