/*
 * Each call restarts a two-step animation on the view's own ViewPropertyAnimator: a 150 ms pop
 * from 0.8 to full scale, then, chained in its end action, an 800 ms hold and a 400 ms fade, after
 * which the view becomes invisible.
 */
package com.fennotra.news.view.custom.bubbles

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.fennotra.news.R

/**
 * A short message over the bubbles: the picked text in the right or wrong colour, which pops in
 * and then fades out.
 */
class BubbleToast @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : TextView(context, attrs, defStyleAttr) {

    init {
        setTypeface(typeface, Typeface.BOLD)
        // Hidden until shown.
        alpha = 0f
    }

    fun showBubbleToast(text: String, correct: Boolean) {
        // Cancelling drops the end actions still pending, so an earlier toast's fade cannot hide
        // this one.
        animate().cancel()

        setText(text)
        setTextColor(ContextCompat.getColor(context,
                if (correct) R.color.btn_correct_default else R.color.btn_incorrect_default))

        visibility = View.VISIBLE
        alpha = 1f
        scaleX = 0.8f
        scaleY = 0.8f

        // setStartDelay(0) clears the 800 ms delay left from the previous fade, because the view's
        // animator keeps its settings between calls.
        animate().scaleX(1f).scaleY(1f).setStartDelay(0).setDuration(POP_MS).withEndAction {
            animate().alpha(0f).setStartDelay(SHOW_MS).setDuration(FADE_MS).withEndAction {
                visibility = View.INVISIBLE
            }
        }
    }

    companion object {
        private const val POP_MS = 150L
        private const val SHOW_MS = 800L
        private const val FADE_MS = 400L
    }
}
