package com.fennotra.news.api

import android.util.Log
import com.fennotra.news.AppController
import com.fennotra.news.mixin.Interactors
import com.fennotra.news.mixin.executeRequest
import com.fennotra.news.model.UserEventPageView
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject

/**
 * Requests that refresh the cached account data, and the page-view event queue.
 */
object VoxyApiHelper {
    private const val TAG = "VoxyApiHelper"

    private val pageViews = PublishSubject.create<UserEventPageView>().toSerialized()
    private var eventSubscription: Disposable? = null

    // Stores the server's preferences through the AppController setter
    fun requestPreferences() {
        executeRequest(Interactors.client.getPreferences(), { prefs ->
            if (prefs != null) AppController.get().preferences = prefs
        }, { Log.w(TAG, "preferences request failed: $it") })
    }

    fun requestUser() {
        executeRequest(Interactors.client.getUserInfo(), { user ->
            if (user != null) {
                Interactors.cacheManager.userInfo = user
                // Pendo and Marketo start for the user now known
                AppController.get().initServices()
            }
        }, { Log.w(TAG, "user request failed: $it") })
    }

    fun requestFeatures() {
        executeRequest(Interactors.client.getFeatures(), { features ->
            if (features != null) Interactors.cacheManager.setFeatures(features)
        }, { Log.w(TAG, "features request failed: $it") })
    }

    // Queues a page view; subscribeEvents() delivers it
    fun firePageViewEvent(event: UserEventPageView) {
        pageViews.onNext(event)
    }

    /**
     * Starts sending queued page views to the event API, one at a time on an IO thread.
     * Failed sends are logged and dropped. Calling it again keeps the one subscription.
     */
    fun subscribeEvents() {
        if (eventSubscription?.isDisposed == false) return
        eventSubscription = pageViews
            .observeOn(Schedulers.io())
            .subscribe({ event ->
                try {
                    val response = Interactors.client.sendEvent(event).execute()
                    if (!response.isSuccessful) Log.w(TAG, "event rejected: ${response.code()}")
                    response.body()?.close()
                } catch (e: Exception) {
                    Log.w(TAG, "event not sent", e)
                }
            }, { Log.w(TAG, "event queue failed", it) })
    }
}
