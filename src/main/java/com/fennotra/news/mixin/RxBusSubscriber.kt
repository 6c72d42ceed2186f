/*
 * Gathers bus subscriptions for one owner, delivering each event on the Android main thread and
 * printing errors.
 */
package com.fennotra.news.mixin

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import kotlin.reflect.KClass

class RxBusSubscriber {

    private var subscriptions = CompositeDisposable()

    fun <T : Any> subscribe(clazz: KClass<T>, callback: (T) -> Unit) {
        val subscription = RxBus.events(clazz.java)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(callback, { it.printStackTrace() })

        subscriptions.add(subscription)
    }

    fun unsubscribe() {
        // After this the instance can't subscribe again, since a disposed CompositeDisposable
        // disposes anything added later.
        subscriptions.dispose()
    }
}
