/*
 * Releases the fragment's media player and clears the field; the !! throws if the field is already
 * null.
 */
package com.fennotra.news.view.fragment.activities

internal class PlayStringCompletionRunnable constructor(private val listener: PlayStringCompletionListener) : Runnable {

    override fun run() {
        listener.fragment.mMediaPlayer!!.release()
        listener.fragment.mMediaPlayer = null
    }
}
