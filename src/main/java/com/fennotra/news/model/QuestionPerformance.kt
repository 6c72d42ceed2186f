/*
 * Copies key, totalTime and startTime out of a VoxyString beside a correctness flag, keeping no
 * reference to it.
 */
package com.fennotra.news.model

class QuestionPerformance(word: VoxyString, correct: Boolean?) {
    internal var correct: Boolean? = null
    internal var word: String
    internal var time: Int? = null
    internal var start: String
    init {
        this.correct = correct
        this.word = word.key
        this.time = word.totalTime
        this.start = word.startTime
    }
}
