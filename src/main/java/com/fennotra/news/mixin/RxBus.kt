/*
 * Single shared PublishSubject: post reaches only observers already subscribed, and events narrows
 * the stream by class.
 */
package com.fennotra.news.mixin

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

object RxBus {
    private val bus = PublishSubject.create<Any>()

    fun post(event: Any) {
        bus.onNext(event)
    }

    internal fun <T> events(type: Class<T>): Observable<T> {
        return bus.ofType(type)
    }
}
