package com.fennotra.news.datalayer

import android.media.MediaPlayer
import com.fennotra.news.AppController
import com.fennotra.news.mixin.Vars
import com.fennotra.news.model.VoxyString

/**
 * Read access to one downloaded lesson: its strings, their contexts and audio.
 */
class ResourceHelper(resId: String) {

    val strings: List<VoxyString>? = AppController.get().dataHelper.getLesson(resId)?.strings

    // The context sentence of the string with this text, or "" when there is none
    fun getContextForKeyword(keyword: String): String =
        strings?.firstOrNull { it.text == keyword }?.context ?: ""

    // Absolute audio URL of the string; a relative one is resolved against the base URL
    fun getAudioUrlForString(s: VoxyString): String? {
        val url = s.audio
        if (url.isNullOrEmpty() || url.contains("://")) return url
        return Vars.getBASE_URL() + url.removePrefix("/")
    }

    fun setDataSource(player: MediaPlayer, url: String) {
        player.setDataSource(url)
    }
}
