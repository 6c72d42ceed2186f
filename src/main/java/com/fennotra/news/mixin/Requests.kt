package com.fennotra.news.mixin

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Enqueues the call; the callbacks run on the main thread.
 * A 2xx reply gives onSuccess(body), any other reply onError(status code).
 * A failed call (no reply) goes to onFailure when given, else to onError(null).
 */
fun <T> executeRequest(
    call: Call<T>,
    onSuccess: (T?) -> Unit,
    onError: (Int?) -> Unit,
    onFailure: ((Throwable?) -> Unit)? = null
) {
    call.enqueue(object : Callback<T> {
        override fun onResponse(call: Call<T>, response: Response<T>) {
            if (response.isSuccessful) onSuccess(response.body()) else onError(response.code())
        }

        override fun onFailure(call: Call<T>, t: Throwable) {
            if (onFailure != null) onFailure(t) else onError(null)
        }
    })
}

/**
 * Runs the (blocking) block on the IO dispatcher, then hands its result or its error to the
 * callbacks on the main thread.
 */
fun <T> tryLaunch(block: suspend () -> T, onSuccess: (T) -> Unit, onError: (Throwable) -> Unit): Job =
    MainScope().launch {
        runCatching { withContext(Dispatchers.IO) { block() } }.fold(onSuccess, onError)
    }

/**
 * Opens the URL in the browser with the given intent flags; nothing happens without a browser.
 */
fun inAppBrowser(context: Context, url: String, flags: Int) {
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(flags)
    if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    try {
        context.startActivity(intent)
    } catch (e: ActivityNotFoundException) {
    }
}

fun Context.inAppBrowser(url: String) = inAppBrowser(this, url, 0)

// The primary locale of the configuration
@Suppress("DEPRECATION")
fun Configuration.getLocale(): Locale =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) locales[0] else locale
