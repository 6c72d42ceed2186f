package com.fennotra.news.model

/**
 * RxBus event: the device went online or offline.
 */
data class InternetStateChanged(val online: Boolean)
