package com.fennotra.news.view.fragment.activities

import android.media.MediaPlayer

/**
 * Keeps the fragment so that, when playback completes, the fragment's media player can be released
 * and cleared.
 */
internal class PlayStringCompletionListener constructor(internal val fragment: BubbleGameFragment) : MediaPlayer.OnCompletionListener {
    override fun onCompletion(mp: MediaPlayer) {
        // when the audio track is finished, we release the media player
        PlayStringCompletionRunnable(this).run()
    }
}
