package com.fennotra.news.model

/**
 * One answer choice of a word game: its text and the audio of that word.
 */
class DistractorItem {
    private var text: String? = null
    private var audioUrl: String? = null

    fun getText(): String? = text

    fun setText(text: String?) {
        this.text = text
    }

    fun getAudioUrl(): String? = audioUrl

    fun setAudioUrl(url: String?) {
        audioUrl = url
    }
}
