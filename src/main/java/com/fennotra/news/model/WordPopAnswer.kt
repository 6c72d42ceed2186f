/*
 * Collects one round's answer through setters so Gson can write it out. The SerializedName keys
 * give the snake_case names of the word fields, while points, start, end and duration go under
 * their own names. Only points and wordString can be read back here; every other field is
 * write-only. A setter that is never called leaves its field null, or 0 for points and duration.
 */
package com.fennotra.news.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * One answered Word Pop round. start and end are formatted times, duration is in milliseconds.
 */
class WordPopAnswer : Serializable {
    private var points: Int = 0
    @SerializedName("string_id")
    private var stringId: String? = null
    @SerializedName("word_string")
    private var wordString: String? = null
    @SerializedName("string_key")
    private var stringKey: String? = null
    @SerializedName("word_definition")
    private var wordDefinition: String? = null
    @SerializedName("audio_url")
    private var audioUrl: String? = null
    @SerializedName("chosen_distractors")
    private var chosenDistractors: ArrayList<String?>? = null
    private var start: String? = null
    private var end: String? = null
    private var duration: Long = 0

    fun getPoints(): Int = points

    fun setPoints(points: Int) {
        this.points = points
    }

    fun setStringID(id: String?) {
        stringId = id
    }

    fun getWordString(): String? = wordString

    fun setWordString(word: String?) {
        wordString = word
    }

    fun setStringKey(key: String?) {
        stringKey = key
    }

    fun setWordDefinition(definition: String?) {
        wordDefinition = definition
    }

    fun setAudioURL(url: String?) {
        audioUrl = url
    }

    // Copied, so later changes to the game's list do not reach this answer.
    fun setChosenDistractors(distractors: ArrayList<String?>?) {
        // A null list stays null rather than becoming an empty copy.
        chosenDistractors = distractors?.let { ArrayList(it) }
    }

    fun setStart(start: String) {
        this.start = start
    }

    fun setEnd(end: String) {
        this.end = end
    }

    /**
     * Takes a Long, while VoxyString keeps its answer time as an Int.
     */
    fun setDuration(duration: Long) {
        this.duration = duration
    }
}
