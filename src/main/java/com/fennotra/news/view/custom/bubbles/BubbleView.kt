package com.fennotra.news.view.custom.bubbles

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.OvershootInterpolator
import android.widget.TextView
import java.util.Random

/**
 * A round answer bubble: it pops in (presentView), then wanders slowly inside its parent until it
 * is picked or dismissed (dismiss), which fades it out. The listener hears when either animation
 * has finished.
 */
class BubbleView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null)
    : TextView(context, attrs) {

    interface OnAnimationFinishedListener {
        fun onDismissAnimationFinished(v: BubbleView)
        fun onPresentAnimationFinished(v: BubbleView)
    }

    /**
     * Size of the parent the bubble wanders in; the wander stays inside it.
     */
    var mParentHeight: Int = 0
    var mParentWidth: Int = 0

    private var mCorrect = false
    private var mDismissing = false
    private var mWanderStopped = false
    private var mListener: OnAnimationFinishedListener? = null
    private var mPresentAnimator: Animator? = null
    private var mDismissAnimator: Animator? = null
    private var mWanderAnimator: Animator? = null
    private val mRandom = Random()

    /**
     * False once dismiss() has started.
     */
    val isDismissable: Boolean
        get() = !mDismissing

    init {
        gravity = Gravity.CENTER
        setTextColor(Color.WHITE)
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
        // Hidden until presentView.
        alpha = 0f
    }

    fun setCorrect(b: Boolean) {
        mCorrect = b
    }

    fun isCorrect(): Boolean = mCorrect

    fun setOnAnimationFinishedListener(l: OnAnimationFinishedListener) {
        mListener = l
    }

    /**
     * Square, so the round background stays round and the placement box fits.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val size = Math.max(measuredWidth, measuredHeight)
        setMeasuredDimension(size, size)
    }

    /**
     * Scales and fades the bubble in, then starts the wander.
     */
    fun presentView() {
        if (mDismissing) return
        mPresentAnimator?.cancel()

        val scaleX = ObjectAnimator.ofFloat(this, View.SCALE_X, 0f, 1f)
        val scaleY = ObjectAnimator.ofFloat(this, View.SCALE_Y, 0f, 1f)
        scaleX.interpolator = OvershootInterpolator()
        scaleY.interpolator = OvershootInterpolator()

        val set = AnimatorSet()
        set.playTogether(scaleX, scaleY, ObjectAnimator.ofFloat(this, View.ALPHA, 0f, 1f))
        set.duration = PRESENT_MS
        set.addListener(object : EndListener() {
            override fun onFinished() {
                mListener?.onPresentAnimationFinished(this@BubbleView)
                startWander()
            }
        })
        mPresentAnimator = set
        set.start()
    }

    /**
     * Fades and scales the bubble out; does nothing while already dismissing.
     */
    fun dismiss() {
        if (mDismissing) return
        mDismissing = true
        stopWander()
        mPresentAnimator?.cancel()

        val set = AnimatorSet()
        set.playTogether(
                ObjectAnimator.ofFloat(this, View.SCALE_X, scaleX, DISMISS_SCALE),
                ObjectAnimator.ofFloat(this, View.SCALE_Y, scaleY, DISMISS_SCALE),
                ObjectAnimator.ofFloat(this, View.ALPHA, alpha, 0f))
        set.duration = DISMISS_MS
        set.addListener(object : EndListener() {
            override fun onFinished() {
                mListener?.onDismissAnimationFinished(this@BubbleView)
            }
        })
        mDismissAnimator = set
        set.start()
    }

    /**
     * Stops the wander for good; the bubble stays where it is.
     */
    fun stopWander() {
        mWanderStopped = true
        mWanderAnimator?.cancel()
        mWanderAnimator = null
    }

    fun pauseAnimations() {
        for (animator in listOfNotNull(mPresentAnimator, mWanderAnimator, mDismissAnimator)) {
            if (animator.isStarted) animator.pause()
        }
    }

    fun resumeAnimations() {
        for (animator in listOfNotNull(mPresentAnimator, mWanderAnimator, mDismissAnimator)) {
            if (animator.isPaused) animator.resume()
        }
    }

    /**
     * Cancels every animation without telling the listener; used once the bubble is taken out.
     */
    fun cancelAnimations() {
        mWanderStopped = true
        for (animator in listOfNotNull(mPresentAnimator, mWanderAnimator, mDismissAnimator)) {
            animator.cancel()
        }
        mWanderAnimator = null
    }

    override fun onDetachedFromWindow() {
        cancelAnimations()
        super.onDetachedFromWindow()
    }

    /**
     * One slow move to a random point near the bubble's place, kept inside the parent; each move
     * starts the next until stopWander.
     */
    private fun startWander() {
        if (mWanderStopped || mDismissing) return

        val radius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, WANDER_DP, resources.displayMetrics)
        val toX = wanderTarget(radius, -left.toFloat(), (mParentWidth - right).toFloat(), mParentWidth)
        val toY = wanderTarget(radius, -top.toFloat(), (mParentHeight - bottom).toFloat(), mParentHeight)

        val set = AnimatorSet()
        set.playTogether(
                ObjectAnimator.ofFloat(this, View.TRANSLATION_X, translationX, toX),
                ObjectAnimator.ofFloat(this, View.TRANSLATION_Y, translationY, toY))
        set.duration = WANDER_MIN_MS + mRandom.nextInt(WANDER_EXTRA_MS)
        set.interpolator = AccelerateDecelerateInterpolator()
        set.addListener(object : EndListener() {
            override fun onFinished() {
                startWander()
            }
        })
        mWanderAnimator = set
        set.start()
    }

    /**
     * A random offset in [-radius, radius], clamped to [min, max] when the parent size is known.
     */
    private fun wanderTarget(radius: Float, min: Float, max: Float, parentSize: Int): Float {
        val target = (mRandom.nextFloat() * 2f - 1f) * radius
        if (parentSize <= 0 || min > max) return target
        return Math.min(Math.max(target, min), max)
    }

    /**
     * Calls onFinished only when the animation ran to its end, not when it was cancelled.
     */
    private abstract class EndListener : AnimatorListenerAdapter() {
        private var mCanceled = false

        abstract fun onFinished()

        override fun onAnimationCancel(animation: Animator) {
            mCanceled = true
        }

        override fun onAnimationEnd(animation: Animator) {
            if (!mCanceled) onFinished()
        }
    }

    companion object {
        private const val PRESENT_MS = 300L
        private const val DISMISS_MS = 250L
        private const val DISMISS_SCALE = 1.3f
        private const val WANDER_DP = 12f
        private const val WANDER_MIN_MS = 2000L
        private const val WANDER_EXTRA_MS = 2000
    }
}
