package com.fennotra.news.mixin

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import com.fennotra.news.AppController
import com.fennotra.news.model.InternetStateChanged

/**
 * Connectivity checks and the network watch that posts InternetStateChanged on RxBus.
 */
object NetworkHelper {
    private var registeredOn: Context? = null
    private var lastOnline: Boolean? = null

    @Suppress("DEPRECATION")
    fun isOnline(): Boolean {
        val cm = AppController.get().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        return cm?.activeNetworkInfo?.isConnected == true
    }

    /**
     * Registers a connectivity receiver on the application (once per application instance).
     * Each change of the online state is posted on RxBus.
     */
    @Suppress("DEPRECATION")
    fun subscribeOnNetworkChanges() {
        val app = AppController.get()
        if (registeredOn === app) return
        registeredOn = app
        lastOnline = isOnline()
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                val online = isOnline()
                if (online != lastOnline) {
                    lastOnline = online
                    RxBus.post(InternetStateChanged(online))
                }
            }
        }
        app.registerReceiver(receiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
    }
}
