package com.fennotra.news.view.custom

import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import android.widget.TextView

/**
 * A label showing a number that can count up (or down) to a new value.
 */
class CountingLabel @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : TextView(context, attrs, defStyleAttr) {

    private var mCount = 0
    private var mAnimator: ValueAnimator? = null

    /**
     * The value the label shows, or will show once a running count ends.
     */
    fun getCount(): Int = mCount

    /**
     * Shows value at once, stopping a running count.
     */
    fun setCount(value: Int) {
        mAnimator?.cancel()
        mAnimator = null
        mCount = value
        text = value.toString()
    }

    /**
     * Counts from one number to the other over durationMs milliseconds.
     */
    fun countText(from: Int, to: Int, durationMs: Long) {
        mAnimator?.cancel()
        mCount = to
        text = from.toString()

        val animator = ValueAnimator.ofInt(from, to)
        animator.duration = durationMs
        animator.addUpdateListener { text = (it.animatedValue as Int).toString() }
        mAnimator = animator
        animator.start()
    }

    override fun onDetachedFromWindow() {
        mAnimator?.end()
        super.onDetachedFromWindow()
    }
}
