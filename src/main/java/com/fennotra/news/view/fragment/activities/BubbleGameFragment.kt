/*
 * Runs a timed word-recognition game. For each test string, the word's audio is prepared and
 * played, then bubbles carrying the answer and distractor texts are scattered over the play area,
 * and the player taps the one that matches. One Handler drives every timer by message code: round
 * start after layout, round end, the periodic removal of one wrong bubble, the forced correct pick
 * after time runs out, and the move to the next question. A progress bar slides down the play area
 * as time passes; a wrong tap cuts the remaining time and makes the bar jump. A correct or forced
 * pick scores the round, records a WordPopAnswer and queues the next question until a post-dialog
 * shows the answers. Pause and saved-state paths keep the remaining time, the bar's position and
 * color, and the remaining bubble texts, so a round can pick up where it was.
 */
package com.fennotra.news.view.fragment.activities

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.SoundPool
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.animation.LinearInterpolator
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.Toast

import com.crashlytics.android.Crashlytics
import com.fennotra.news.R
import com.fennotra.news.datalayer.ResourceHelper
import com.fennotra.news.mixin.Utility
import com.fennotra.news.mixin.Vars
import com.fennotra.news.model.ActivityCompleteInfo
import com.fennotra.news.model.DistractorItem
import com.fennotra.news.model.VoxyString
import com.fennotra.news.model.WordPopAnswer
import com.fennotra.news.view.custom.CountingLabel
import com.fennotra.news.view.custom.bubbles.BubbleContainerLayout
import com.fennotra.news.view.custom.bubbles.BubbleToast
import com.fennotra.news.view.custom.bubbles.BubbleView

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.HashMap
import java.util.Random
import java.util.concurrent.TimeUnit

/**
 * Serves as the replay click listener, as the bubbles' animation listener (a bubble leaves the
 * container only when its dismiss animation ends) and as the post-dialog listener whose next
 * action reports the final score.
 */
class BubbleGameFragment : VoxyActivityFragment(), View.OnClickListener, BubbleView.OnAnimationFinishedListener, BubbleGamePostDialog.OnPostDialogEventListener {

    /**
     * Holds one record per scored round, appended by scoreRound. It is saved with the instance
     * state, handed to the post-dialog and summed in onNextClick.
     */
    private var mAnswers: ArrayList<WordPopAnswer>? = null
    /**
     * Holds the current word's audio URL, set by setupMediaPlayer and reused by playString for
     * replays.
     */
    private var mCurrentAudioURLString: String? = null
    var mMediaPlayer: MediaPlayer? = null
    /**
     * Becomes true once the round's answer has been picked and stays true until the next fresh
     * round; while it is true, bubble taps are ignored.
     */
    private var mCorrect: Boolean = false
    private var mCurrentScore: Int = 0
    private var mFinishedDialogShown: Boolean = false
    /**
     * Holds the texts of the bubbles still in play. It is null between rounds, which is how
     * createNextQuestion tells a fresh round from a restored one. It shrinks as wrong bubbles
     * leave and is saved, so a restored round rebuilds only the bubbles that remained.
     */
    private var mButtonTextList: ArrayList<String?>? = null
    /**
     * Holds the wrong texts tapped this round; each one costs points in scoreRound and is stored
     * with the answer.
     */
    private var mChosenDistractors: ArrayList<String?>? = null
    /**
     * Both values are wall-clock milliseconds; mRoundEnd is the moment the pending ROUND_OVER
     * message is due.
     */
    private var mRoundStart: Long = 0
    private var mRoundEnd: Long = 0
    /**
     * Holds the milliseconds left in a paused or restored round; -1 means there is no round to
     * resume.
     */
    private var mRemainingTime: Long = -1
    /**
     * This snapshot is taken by pauseActivity. The margin is kept as a fraction of the container
     * height, so a restored layout maps it back to pixels.
     */
    private var mRestartProgressMarginPercentage: Float = 0f
    private var mRestartBackgroundColor: Int? = null
    /**
     * Holds the last margin and color the progress animators applied; pause and skip read them to
     * freeze or continue the bar.
     */
    private var mLastProgressMargin: Int? = null
    private var mLastProgressBackgroundColor: Int? = null
    /**
     * Holds the one progress animation in flight, so that starting another can end it first.
     */
    private var mProgressAnimation: Animator? = null
    private var mDateFormat: SimpleDateFormat? = null
    /**
     * Holds the squares taken by bubbles placed this round. It is cleared in generateBubbles; once
     * its size reaches the number of texts, every bubble has been placed.
     */
    private val mUsedRects = ArrayList<Rect>()
    private val mRand = Random()
    /**
     * Ranges over 0 to 3, an index into the four bubble drawables; -1 asks createNextQuestion to
     * pick a new one, so a restored round keeps its color.
     */
    private var mRoundColor = -1
    /**
     * Maps the sound keys in the companion object to the sample IDs that SoundPool.load returned.
     */
    private var mSoundMap: HashMap<Int, Int?>? = null
    private var mSoundPool: SoundPool? = null
    private var mAudioPrepared: Boolean = false
    /**
     * Set in onActivityCreated so the first onResume after creation skips resumeActivity, because
     * that round is started by the layout listener instead.
     */
    private var mDoNotResume: Boolean = false

    lateinit var mFloatingContainer: BubbleContainerLayout
    lateinit var mCountingLabel: CountingLabel
    lateinit var mProgressSpinner: ProgressBar
    lateinit var mProgressBar: View
    lateinit var mBubbleToast: BubbleToast
    private var resourceHelper: ResourceHelper? = null

    /**
     * Every game timer is a message on this handler. Cancelling a timer is removeMessages with its
     * code, and haltAllTimers clears them all. The no-argument Handler delivers on the looper of
     * the thread that constructs the fragment.
     */
    private val mTimerHandler = object : Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)

            when (msg.what) {
                ROUND_OVER -> roundTimerFired()
                DISMISS_WRONG_ANSWER -> dismissTimerFired()
                SELECT_CORRECT_ANSWER -> extraDurationTimerFired()
                // Posted 500 ms after the last bubble is laid out. With no saved time (-1, or 0
                // when a round expired while paused), a full round starts now with the default
                // bar. Otherwise the restored round goes on with what was left.
                DELAYED_ROUND_START -> {
                    if (mRemainingTime <= 0) {
                        mRoundStart = Date().time
                        startRoundTimer()
                        startProgress()
                    } else {
                        // The time away does not count: the round's start moves on with its end.
                        mRoundStart += Date().time + mRemainingTime - mRoundEnd
                        restartRoundTimer(mRemainingTime)
                        // The bar continues from the saved color. The color change is held back to
                        // the final 10% only when the saved color still equals
                        // bubble_progress_start; any other color fades across the whole remaining
                        // time.
                        startProgress(mRemainingTime,
                                mRestartBackgroundColor,
                                fadeToWarning = mRestartBackgroundColor == resources.getColor(R.color.bubble_progress_start))
                    }
                }
                DELAYED_ROUND_END -> {
                    // Sent by scoreRound without delay, so it runs after the current click
                    // handling returns. Clearing the color makes createNextQuestion pick a new
                    // one.
                    mRoundColor = -1
                    createNextQuestion()
                }
            }
        }
    }

    override val fragmentName: String
        get() = "Word Pop" + (activity as ActivityHandler).getGAName()

    override fun getActivityDescription(context: Context): String {
        return context.getString(R.string.activity_wordpop_description)
    }

    /**
     * Requires the view to exist already, since mCountingLabel is a lateinit set in
     * getActivityView.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // A fresh start loads the test strings and an empty answer list. A restart reads back the
        // fields that onSaveInstanceState wrote.
        if (savedInstanceState == null) {
            testStrings = getStrings(true)
            mAnswers = ArrayList()
        } else {
            // Int keys that were saved only when non-null come back as 0 when absent, and absent
            // list keys come back null. A null mButtonTextList makes the restored question start
            // afresh.
            mCurrentScore = savedInstanceState.getInt("mCurrentScore")
            mAnswers = savedInstanceState.getSerializable("mAnswers") as ArrayList<WordPopAnswer>?
            mFinishedDialogShown = savedInstanceState.getBoolean("mFinishedDialogShown")
            mRoundColor = savedInstanceState.getInt("mRoundColor")
            mRoundStart = savedInstanceState.getLong("mRoundStart")
            mRoundEnd = savedInstanceState.getLong("mRoundEnd")
            mRemainingTime = savedInstanceState.getLong("mRemainingTime")
            mCorrect = savedInstanceState.getBoolean("mCorrect")
            mLastProgressBackgroundColor = savedInstanceState.getInt("mLastProgressBackgroundColor")
            mLastProgressMargin = savedInstanceState.getInt("mLastProgressMargin")
            mRestartBackgroundColor = savedInstanceState.getInt("mRestartBackgroundColor")
            mRestartProgressMarginPercentage = savedInstanceState.getFloat("mRestartProgressMarginPercentage")
            mChosenDistractors = savedInstanceState.getSerializable("mChosenDistractors") as ArrayList<String?>?
            mButtonTextList = savedInstanceState.getSerializable("mButtonTextList") as ArrayList<String?>?
        }

        // Formats the start and end timestamps stored in each WordPopAnswer, with the time zone
        // applied by Utility.
        mDateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss")
        Utility.setTimeZone(mDateFormat!!)

        // The onResume that follows creation must not restart timers; the layout listener starts
        // the round.
        mDoNotResume = true

        mCountingLabel.setCount(mCurrentScore)

        // Loads the pop, incorrect and correct samples each time the fragment is created.
        setupSoundPool()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Reads the key put there by newInstance; a fragment created without it fails here.
        resourceHelper = ResourceHelper(arguments!!.getString("resId")!!)

        // After recreation the fragment manager restores the post-dialog but not its listener
        // reference, so this new fragment instance attaches itself again.
        if (savedInstanceState != null) {
            val dialog = activity!!.supportFragmentManager.findFragmentByTag("dialog") as BubbleGamePostDialog?

            if (dialog != null) {
                dialog.setPostDialogEventListener(this)
            }
        }
    }

    /**
     * Everything a round needs to resume is saved here: times, bar position and color, the
     * remaining texts and the answers so far.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        outState.putInt("mCurrentScore", mCurrentScore)
        outState.putLong("mRoundStart", mRoundStart)
        outState.putLong("mRoundEnd", mRoundEnd)
        outState.putLong("mRemainingTime", mRemainingTime)
        outState.putBoolean("mCorrect", mCorrect)
        outState.putBoolean("mFinishedDialogShown", mFinishedDialogShown)

        // The nullable values are written only when set; onActivityCreated then reads 0 for an
        // absent key.
        if (mLastProgressMargin != null) {

            outState.putInt("mLastProgressMargin", mLastProgressMargin!!)
        }

        if (mLastProgressBackgroundColor != null) {
            outState.putInt("mLastProgressBackgroundColor", mLastProgressBackgroundColor!!)
        }

        outState.putFloat("mRestartProgressMarginPercentage", mRestartProgressMarginPercentage)

        if (mRestartBackgroundColor != null) {
            outState.putInt("mRestartBackgroundColor", mRestartBackgroundColor!!)
        }

        outState.putInt("mRoundColor", mRoundColor)

        if (mChosenDistractors != null) {
            outState.putSerializable("mChosenDistractors", mChosenDistractors)
        }
        if (mButtonTextList != null) {
            outState.putSerializable("mButtonTextList", mButtonTextList)
        }

        if (mAnswers != null) {
            outState.putSerializable("mAnswers", mAnswers)
        }
    }

    /**
     * Freezes the round first: pauseActivity captures the remaining time and bar state and halts
     * timers.
     */
    override fun onPause() {
        super.onPause()
        pauseActivity()
    }

    override fun onResume() {
        super.onResume()

        // Skipped exactly once after creation; later resumes continue the paused round.
        if (!mDoNotResume) {
            resumeActivity()
        }

        mDoNotResume = false
    }

    override fun onStop() {
        super.onStop()
        // Clears any message still pending; pauseActivity has already run on the way here.
        stopActivity()
    }

    /**
     * Only looks views up and wires listeners; the round itself starts once the container has a
     * measured height.
     */
    override fun getActivityView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.bubble_game, container, false)

        mFloatingContainer = view.findViewById(R.id.floatingContainer)

        mCountingLabel = view.findViewById(R.id.countingLabel)
        mProgressSpinner = view.findViewById(R.id.progressSpinner)
        mProgressBar = view.findViewById(R.id.progress)
        mBubbleToast = view.findViewById(R.id.bubbleToast)

        // In a restored session the bar stays hidden until createNextQuestion places it at the
        // saved fraction.
        if (savedInstanceState != null) {
            mProgressBar.visibility = View.INVISIBLE
        }

        val audioButton = view.findViewById<ImageButton>(R.id.audioButton)
        audioButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                this@BubbleGameFragment.playString()
            }
        })

        // Bubble placement and the bar's travel both depend on the container size, so the first
        // question waits for a layout pass with a height above 0. The listener then removes itself
        // so the question is created once.
        mFloatingContainer.viewTreeObserver
                .addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                    override fun onGlobalLayout() {
                        if (this@BubbleGameFragment.mFloatingContainer.measuredHeight > 0) {
                            this@BubbleGameFragment.createNextQuestion()

                            this@BubbleGameFragment.mFloatingContainer.viewTreeObserver
                                    .removeOnGlobalLayoutListener(this)

                        }
                    }
                })

        return view
    }

    override val activityType: Vars.EActivityType
        get() = Vars.EActivityType.BUBBLEGAME

    override val wordIds: Array<String>
        get() = arrayOf()

    /**
     * Gathers first and dismisses afterwards, so the loop over the children is not disturbed by
     * removals that dismissing leads to. It ignores isDismissable, unlike removeIncorrectBubble.
     */
    private fun removeAllIncorrectBubbles() {
        val incorrectBubbles = ArrayList<BubbleView>()

        for (i in 0 until mFloatingContainer.childCount) {
            val bubbleView = mFloatingContainer.getChildAt(i) as BubbleView

            if (!bubbleView.isCorrect()) {
                incorrectBubbles.add(bubbleView)
            }
        }

        for (bubble in incorrectBubbles) {
            dismissBubble(bubble)
        }
    }

    /**
     * Dismisses at most one wrong bubble per call: the first child that is both incorrect and
     * dismissable, with the pop sound.
     */
    private fun removeIncorrectBubble() {
        for (i in 0 until mFloatingContainer.childCount) {
            val bubbleView = mFloatingContainer.getChildAt(i) as BubbleView
            if (!bubbleView.isCorrect() && bubbleView.isDismissable) {
                playDismiss()

                dismissBubble(bubbleView)

                break
            }
        }
    }

    /**
     * Dropping the text keeps mButtonTextList equal to the bubbles still in play. The view itself
     * leaves the container in onDismissAnimationFinished.
     */
    private fun dismissBubble(bubbleView: BubbleView) {
        removeTextFromBubbleList(bubbleView.getText().toString())
        bubbleView.dismiss()
    }

    private fun removeTextFromBubbleList(bubbleText: String) {
        // After scoreRound the list is already null, and removeAllIncorrectBubbles can still run
        // then, hence the check.
        if (mButtonTextList != null) {
            mButtonTextList!!.remove(bubbleText)
        }
    }

    /**
     * Fires the correct bubble's own click listener, so a forced pick is scored by the same path
     * as a real tap.
     */
    private fun fakeCorrectClick() {
        for (i in 0 until mFloatingContainer.childCount) {
            val bubbleView = mFloatingContainer.getChildAt(i) as BubbleView

            if (bubbleView.isCorrect()) {
                bubbleView.performClick()

                break
            }
        }
    }

    /**
     * Rebuilds every bubble from mButtonTextList. A restored round therefore shows only the texts
     * that were left. loadAnimations is true only for a fresh round, which also plays the bar's
     * rise.
     */
    fun generateBubbles(loadAnimations: Boolean) {
        //Clear out old bubbles...
        mFloatingContainer.removeAllViews()
        mUsedRects.clear()

        var color: Drawable
        // Colors 0 to 2 pick blue, green and red-pink; 3 (and any other value) gives turquoise.
        when (mRoundColor) {
            0 -> color = resources.getDrawable(R.drawable.bubble_blue)
            1 -> color = resources.getDrawable(R.drawable.bubble_green)
            2 -> color = resources.getDrawable(R.drawable.bubble_redpink)
            else -> color = resources.getDrawable(R.drawable.bubble_turquoise)
        }
        if (mButtonTextList != null) {
            for (bubbleText in mButtonTextList!!) {
                val bubbleView = BubbleView(activity as Context)
                bubbleView.setText(bubbleText)
                bubbleView.setBackground(color)

                bubbleView.mParentHeight = mFloatingContainer.height
                bubbleView.mParentWidth = mFloatingContainer.width

                // A bubble is the answer only when its text matches the current string's text
                // exactly.
                bubbleView.setCorrect(bubbleText!!.compareTo(currentString!!.text!!) == 0)
                bubbleView.setOnAnimationFinishedListener(this)

                // Turns 10 dp into pixels; at a display density of 2.0 this gives 20 px of padding
                // on each side.
                val margin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10f,
                        resources.displayMetrics).toInt()

                bubbleView.setPadding(margin, margin, margin, margin)

                bubbleView.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        bubbleView.stopWander()

                        // Once mCorrect is set, further taps do nothing but stop the bubble's
                        // wander.
                        if (!mCorrect) {
                            if (bubbleView.isCorrect()) {
                                handleCorrectBubbleClick(bubbleView)
                            } else {
                                handleWrongBubbleClick(bubbleView)
                            }

                            strikes = strikes + 1
                        }
                    }
                })

                bubbleView.viewTreeObserver.addOnGlobalLayoutListener(
                        object : ViewTreeObserver.OnGlobalLayoutListener {
                            override fun onGlobalLayout() {
                                // Placement needs the bubble's measured width, so it waits until
                                // the width is above 0 and then removes this listener.
                                if (bubbleView.measuredWidth > 0) {
                                    layoutBubble(bubbleView)

                                    // Each placement adds one rect. When the count reaches the
                                    // number of texts, the last bubble is on screen and the round
                                    // start is posted 500 ms later.
                                    if (mUsedRects.size >= mButtonTextList!!.size) {
                                        mTimerHandler.sendMessageDelayed(mTimerHandler.obtainMessage(DELAYED_ROUND_START), 500)
                                    }

                                    bubbleView.viewTreeObserver.removeOnGlobalLayoutListener(this)
                                }
                            }
                        })

                mFloatingContainer.addView(bubbleView)
            }
        }

        if (loadAnimations) {
            loadProgress()
        }
    }

    /**
     * Costs one bubble's share of the round. With 10 s rounds and 3 distractors the share is 1/4,
     * so 2500 ms come off the remaining time: 6000 ms left becomes 3500, never below 0. The bar
     * jumps down the same quarter.
     */
    private fun handleWrongBubbleClick(bubbleView: BubbleView) {
        val scoringSet = difficultyLevel
        val percentageTimePerBubble = 1.0f / (scoringSet.distractorCount + 1)
        val totalRoundDuration = TimeUnit.SECONDS.toMillis(scoringSet.secondsPerRound.toLong())

        presentAnswer(bubbleView.getText()!!.toString(), false)

        mChosenDistractors!!.add(bubbleView.getText()!!.toString())

        removeTextFromBubbleList(bubbleView.getText()!!.toString())

        // The remaining time is measured from mRoundEnd, so earlier penalties stay counted.
        val timeLimit = Math.max(0, mRoundEnd - Date().time - (totalRoundDuration * percentageTimePerBubble).toLong())
        restartRoundTimer(timeLimit)
        skipProgress(percentageTimePerBubble, timeLimit)

        playIncorrect()
    }

    /**
     * Records the word as correct, with its timing and chosen distractors, and scores it. Then it
     * shows feedback, clears the wrong bubbles and runs the bar to the bottom quickly.
     */
    private fun handleCorrectBubbleClick(bubbleView: BubbleView) {
        if (correctKeys == null) {
            correctKeys = ArrayList()
        }

        // currentStartTime is set when the round's texts are built and is not shifted by pauses,
        // unlike mRoundStart.
        currentString!!.setTiming(currentStartTime, System.currentTimeMillis())
        currentString!!.setChosenDistractors(mChosenDistractors)

        correctKeys!!.add(currentString!!)

        strikes = 1
        mCorrect = true

        // scoreRound halts every timer and posts DELAYED_ROUND_END. That message runs only after
        // the feedback steps below have finished.
        scoreRound()

        presentAnswer(bubbleView.getText()!!.toString(), true)
        removeAllIncorrectBubbles()

        fastProgressFinish(true)

        playCorrect()
    }

    /**
     * Tries random spots inside the container until the bubble's square overlaps no earlier one.
     * After 1001 failed tries the next spot is taken even if it overlaps, so the loop always ends.
     * For a 1000x1200 container and a 200 px bubble, x falls in [0, 800), y in [0, 1000) and the
     * rect is (x, y, x+200, y+200).
     */
    private fun layoutBubble(bubbleView: BubbleView) {
        val layoutParams = bubbleView.getLayoutParams() as RelativeLayout.LayoutParams
        val width = bubbleView.getWidth()

        val floatingContainerWidth = mFloatingContainer.width
        val floatingContainerHeight = mFloatingContainer.height

        var foundValidPlacement = false
        var iterations = 0
        while (!foundValidPlacement) {
            // The width is used for both sides, treating the bubble as square. Math.abs keeps the
            // random bound positive when the bubble is larger than the container.
            val xPos = mRand.nextInt(Math.abs(floatingContainerWidth - width))
            val yPos = mRand.nextInt(Math.abs(floatingContainerHeight - width))

            val boundingRect = Rect()
            boundingRect.set(xPos, yPos, xPos + width, yPos + width)

            var intersectFound = false
            for (intersection in mUsedRects) {
                if (Rect.intersects(boundingRect, intersection)) {
                    intersectFound = true
                    break
                }
            }

            if (!intersectFound || iterations > 1000) {
                layoutParams.setMargins(boundingRect.left, boundingRect.top, 0, 0)

                bubbleView.setLayoutParams(layoutParams)
                bubbleView.presentView()

                mUsedRects.add(boundingRect)
                foundValidPlacement = true
            }
            iterations++
        }
    }

    /**
     * Same as the full version with the fade ending at btn_incorrect_default.
     */
    private fun startProgress(timeDuration: Long, fadeFrom: Int?, fadeToWarning: Boolean) {
        startProgress(timeDuration, fadeFrom, resources.getColor(R.color.btn_incorrect_default), fadeToWarning)
    }

    /**
     * Moves the bar's top margin linearly from where it is now down to the container's height over
     * timeDuration, while its color fades from fadeFrom to fadeTo. With fadeToWarning on a 10 s
     * run, the color holds for 9000 ms and fades during the last 1000 ms; otherwise it fades over
     * the full time.
     */
    private fun startProgress(timeDuration: Long = TimeUnit.SECONDS.toMillis(difficultyLevel.secondsPerRound.toLong()),
                              fadeFrom: Int? = resources.getColor(R.color.gray_light),
                              fadeTo: Int = resources.getColor(R.color.btn_incorrect_default),
                              fadeToWarning: Boolean = true) {

        // A running animation is ended before the current margin is read, so the new run starts
        // from where that one finished.
        if (mProgressAnimation != null && mProgressAnimation!!.isRunning) {
            mProgressAnimation!!.end()
            mProgressAnimation = null
        }

        mProgressBar.visibility = View.VISIBLE

        val layoutParams = mProgressBar.layoutParams as RelativeLayout.LayoutParams
        val positionAnimation = ValueAnimator.ofInt(layoutParams.topMargin, mFloatingContainer.height)
        positionAnimation.addUpdateListener(object : ValueAnimator.AnimatorUpdateListener {
            override fun onAnimationUpdate(valueAnimator: ValueAnimator) {
                mLastProgressMargin = valueAnimator.getAnimatedValue() as Int

                val layoutParams = mProgressBar.layoutParams as RelativeLayout.LayoutParams
                layoutParams.topMargin = mLastProgressMargin!!
                mProgressBar.layoutParams = layoutParams
            }
        })
        positionAnimation.setDuration(timeDuration)
        positionAnimation.interpolator = LinearInterpolator()

        val fadeColorAnimator = ValueAnimator.ofObject(ArgbEvaluator(), fadeFrom, fadeTo)
        fadeColorAnimator.addUpdateListener(object : ValueAnimator.AnimatorUpdateListener {
            override fun onAnimationUpdate(valueAnimator: ValueAnimator) {
                mLastProgressBackgroundColor = valueAnimator.getAnimatedValue() as Int
                mProgressBar.setBackgroundColor(mLastProgressBackgroundColor!!)
            }
        })

        if (fadeToWarning) {
            fadeColorAnimator.setDuration((timeDuration * .1).toLong())
            fadeColorAnimator.startDelay = (timeDuration * .9).toLong()
        } else {
            fadeColorAnimator.setDuration(timeDuration)
        }

        // Paints the start color at once, because the fade may be delayed.
        mProgressBar.setBackgroundColor(fadeFrom!!)

        // Also ends an animation that is no longer running, so only the new set is tracked.
        if (mProgressAnimation != null) {
            mProgressAnimation!!.end()
            mProgressAnimation = null
        }

        // The animators update these values on every frame; pauseActivity and skipProgress depend
        // on them for a snapshot.
        mLastProgressMargin = layoutParams.topMargin
        mLastProgressBackgroundColor = fadeFrom

        val set = AnimatorSet()
        set.play(positionAnimation).with(fadeColorAnimator)

        mProgressAnimation = set
        mProgressAnimation!!.start()
    }

    /**
     * Animator.end() jumps to the end values, and the update listeners then push the bar to the
     * bottom. So the last margin and color are captured first and painted back, freezing the bar
     * where it was. The two mLast fields are left holding the end values, so callers read them
     * before calling this.
     */
    private fun stopProgress() {
        if (mProgressAnimation == null) {
            return
        }

        val lastMargin = mLastProgressMargin
        val lastColor = mLastProgressBackgroundColor

        mProgressAnimation!!.end()

        if (lastMargin != null) {
            val layoutParams = mProgressBar.layoutParams as RelativeLayout.LayoutParams
            layoutParams.topMargin = lastMargin
            mProgressBar.layoutParams = layoutParams
        }

        if (lastColor != null) {
            mProgressBar.setBackgroundColor(lastColor)
        }
    }

    /**
     * Jumps the bar down by the given share of the container height, then continues from there.
     * For example, a 1200 px container at 0.25 jumps 300 px, from 480 to 780. An unknown last
     * color falls back to 0.
     */
    private fun skipProgress(percentage: Float, totalTimeInMs: Long) {
        val lastBackgroundColor = if (mLastProgressBackgroundColor != null)
            mLastProgressBackgroundColor!!
        else
            0
        val lastMargin = if (mLastProgressMargin != null) mLastProgressMargin!! else 0
        stopProgress()

        val layoutParams = mProgressBar.layoutParams as RelativeLayout.LayoutParams
        val skipDistance = (mFloatingContainer.height * percentage).toInt()
        layoutParams.topMargin = lastMargin + skipDistance

        mProgressBar.layoutParams = layoutParams

        // The color change is held back to the end only while the color is still
        // bubble_progress_start; otherwise it fades over the remaining time.
        startProgress(totalTimeInMs, lastBackgroundColor, fadeToWarning = lastBackgroundColor == resources.getColor(R.color.bubble_progress_start))
    }

    /**
     * Runs the bar to the bottom in 300 ms. For a correct answer the color stays
     * btn_correct_default throughout.
     */
    private fun fastProgressFinish(correct: Boolean) {
        stopProgress()

        if (correct) {
            startProgress(300, resources.getColor(R.color.btn_correct_default), resources.getColor(R.color.btn_correct_default))
        } else {
            startProgress(300, resources.getColor(R.color.btn_incorrect_default), resources.getColor(R.color.btn_correct_default))
        }
    }

    /**
     * Plays the bar's rise for a fresh round: from the container's bottom to the top (margin 0) in
     * 500 ms, in bubble_progress_start. It is tracked as mProgressAnimation so startProgress ends
     * it first.
     */
    private fun loadProgress() {

        if (mProgressAnimation != null && mProgressAnimation!!.isRunning) {
            mProgressAnimation!!.end()
            mProgressAnimation = null
        }

        mProgressBar.visibility = View.VISIBLE
        mProgressBar.setBackgroundColor(resources.getColor(R.color.bubble_progress_start))

        val layoutParams = mProgressBar.layoutParams as RelativeLayout.LayoutParams

        val animator = ValueAnimator.ofInt(mFloatingContainer.height, 0)
        animator.addUpdateListener(object : ValueAnimator.AnimatorUpdateListener {
            override fun onAnimationUpdate(valueAnimator: ValueAnimator) {
                mLastProgressMargin = valueAnimator.getAnimatedValue() as Int
                layoutParams.topMargin = mLastProgressMargin!!
                mProgressBar.layoutParams = layoutParams
            }
        })
        animator.setDuration(500)
        animator.start()

        mProgressAnimation = animator
    }

    /**
     * Ends the game with the post-dialog once currentQuestion passes the last test string.
     * Otherwise it sets up the current word. Bubbles and the round timer follow only after its
     * audio is prepared.
     */
    private fun createNextQuestion() {
        if (currentQuestion >= this@BubbleGameFragment.testStrings.size) {
            presentFinishedDialog()
        } else {
            currentString = testStrings[currentQuestion]

            if (mRoundColor == -1) {
                mRoundColor = mRand.nextInt(4)
            }

            var freshStart = false
            // A null text list means a fresh round. The timing, strikes, pick state and
            // distractors are reset, and the texts are rebuilt from getDistractors, whose last
            // item is the answer.
            if (mButtonTextList == null) {
                currentStartTime = System.currentTimeMillis()
                mRemainingTime = -1

                strikes = 0
                mCorrect = false

                mChosenDistractors = ArrayList()
                mButtonTextList = ArrayList()
                for (item in getDistractors(currentString!!, testStrings, resourceHelper!!)) {
                    mButtonTextList!!.add(item.getText())
                }
                freshStart = true

            } else {
                // A restored round puts the bar back at its saved fraction; a fraction of 0.4 in a
                // 1200 px container gives a margin of 480.
                val layoutParams = mProgressBar.layoutParams as RelativeLayout.LayoutParams
                layoutParams.topMargin = (mFloatingContainer.height * mRestartProgressMarginPercentage).toInt()
                mProgressBar.layoutParams = layoutParams
                mProgressBar.setBackgroundColor(mRestartBackgroundColor!!)
                mProgressBar.visibility = View.VISIBLE
            }

            // The rise animation plays only on a fresh start; a restored round keeps the bar where
            // it was placed.
            setupMediaPlayer(resourceHelper!!.getAudioUrlForString(currentString!!),
                    loadProgress = freshStart)

        }
    }

    /**
     * Adds the current string, with its audio URL and text, as the last item, after the items from
     * the superclass. The result is the full set of bubble texts.
     */
    override fun getDistractors(currentString: VoxyString,
                                testStrings: ArrayList<VoxyString>,
                                resourceHelper: ResourceHelper): MutableList<DistractorItem> {

        val fullList = super.getDistractors(currentString, testStrings, resourceHelper) as MutableList<DistractorItem>
        val correctItem = DistractorItem()
        correctItem.setAudioUrl(resourceHelper.getAudioUrlForString(currentString))
        correctItem.setText(currentString.getText())
        fullList.add(correctItem)

        return fullList
    }

    /**
     * Shows the dialog at most once per game. The flag is saved, so a recreated fragment does not
     * show it a second time.
     */
    private fun presentFinishedDialog() {
        if (mFinishedDialogShown) {
            return
        }

        val answers = mAnswers!!.toTypedArray()
        val dialog = BubbleGamePostDialog.newInstance(answers)
        dialog.setStyle(androidx.fragment.app.DialogFragment.STYLE_NORMAL, R.style.InstitutionalDialogFragmentStyle)
        dialog.setPostDialogEventListener(this)
        val ft = fragmentManager!!.beginTransaction()
        dialog.show(ft, "dialog")

        mFinishedDialogShown = true
    }

    /**
     * Replaces any earlier player and prepares the new audio asynchronously, with the spinner
     * shown and the replay button disabled. Any exception while setting the source or preparing
     * ends in the error toast.
     */
    private fun setupMediaPlayer(urlString: String?, loadProgress: Boolean) {
        try {
            if (mMediaPlayer != null) {
                mMediaPlayer!!.release()
                mMediaPlayer = null
            }

            mCurrentAudioURLString = urlString

            mMediaPlayer = MediaPlayer()
            mMediaPlayer!!.reset()
            mAudioPrepared = false

            view!!.findViewById<View>(R.id.audioButton).isEnabled = false

            val preparedListener = object : MediaPlayer.OnPreparedListener {
                // A callback that arrives after the fragment is detached does nothing. Otherwise
                // the word plays and the bubbles are built, which then leads to the round start.
                override fun onPrepared(mediaPlayer: MediaPlayer) {
                    if (!this@BubbleGameFragment.isAdded) {
                        return
                    }

                    this@BubbleGameFragment.mProgressSpinner.visibility = View.GONE
                    this@BubbleGameFragment.mAudioPrepared = true
                    this@BubbleGameFragment.mMediaPlayer!!.start()

                    this@BubbleGameFragment.generateBubbles(loadProgress)

                    view!!.findViewById<View>(R.id.audioButton).isEnabled = true
                }
            }

            val completeListener = object : MediaPlayer.OnCompletionListener {
                override fun onCompletion(mediaPlayer: MediaPlayer) {
                    mMediaPlayer!!.release()
                    mMediaPlayer = null
                }
            }

            val errorListener = object : MediaPlayer.OnErrorListener {
                // Returning false tells MediaPlayer the error was not handled, so the completion
                // listener also runs and releases the player.
                override fun onError(mediaPlayer: MediaPlayer, what: Int, extra: Int): Boolean {
                    if (!this@BubbleGameFragment.isAdded) {
                        return false
                    }

                    this@BubbleGameFragment.mProgressSpinner.visibility = View.GONE
                    audioErrorToast()
                    return false
                }
            }

            mMediaPlayer!!.setAudioStreamType(AudioManager.STREAM_MUSIC)
            resourceHelper!!.setDataSource(mMediaPlayer!!, urlString!!)

            mMediaPlayer!!.setOnPreparedListener(preparedListener)
            mMediaPlayer!!.setOnErrorListener(errorListener)
            mMediaPlayer!!.setOnCompletionListener(completeListener)

            mMediaPlayer!!.prepareAsync()

            mProgressSpinner.visibility = View.VISIBLE

        } catch (e: Exception) {
            audioErrorToast()
        }

    }

    /**
     * Replays the current word unless it is already playing. It always builds a new player from
     * mCurrentAudioURLString, because prepareAsync cannot run on a player that is already
     * prepared.
     */
    private fun playString() {

        if (mMediaPlayer != null && mMediaPlayer!!.isPlaying) {
            return
        }

        //Ensure mMediaPlayer is in correct state by resetting it no matter what the state
        //The other option is to check the state of mMediaPlayer and call the correct methods
        // to bring it to the Idle state
        // prepareAsync is only callable from the Initialized, Stopped and Idle states, but not
        // from the Prepared state
        if (mMediaPlayer != null) {
            mMediaPlayer!!.release()
            mMediaPlayer = null
        }

        mMediaPlayer = MediaPlayer()
        mMediaPlayer!!.reset()
        mAudioPrepared = false

        val preparedListener = object : MediaPlayer.OnPreparedListener {
            override fun onPrepared(mediaPlayer: MediaPlayer) {
                mMediaPlayer!!.start()
            }
        }

        val errorListener = object : MediaPlayer.OnErrorListener {
            override fun onError(mediaPlayer: MediaPlayer, what: Int, extra: Int): Boolean {
                audioErrorToast()
                return false
            }
        }

        val completionListener = object : MediaPlayer.OnCompletionListener {
            override fun onCompletion(mediaPlayer: MediaPlayer) {
                // The release is skipped once the fragment is no longer added.
                if (isAdded) {
                    mMediaPlayer!!.release()
                    mMediaPlayer = null
                }
            }
        }

        mMediaPlayer!!.setAudioStreamType(AudioManager.STREAM_MUSIC)
        try {
            resourceHelper!!.setDataSource(mMediaPlayer!!, mCurrentAudioURLString!!)

            mMediaPlayer!!.setOnPreparedListener(preparedListener)
            mMediaPlayer!!.setOnErrorListener(errorListener)
            mMediaPlayer!!.setOnCompletionListener(completionListener)

            mMediaPlayer!!.prepareAsync()
        } catch (e: Exception) {
            audioErrorToast()
        }

    }

    private fun audioErrorToast() {
        Toast.makeText(activity as Context, "Failed to load audioUrl", Toast.LENGTH_SHORT).show()
    }

    /**
     * Replay is the only action this fragment takes for clicks it receives as a listener.
     */
    override fun onClick(view: View) {
        playString()
    }

    /**
     * This is the point where a dismissed bubble actually leaves the container.
     */
    override fun onDismissAnimationFinished(v: BubbleView) {
        mFloatingContainer.removeView(v)
    }

    override fun onPresentAnimationFinished(v: BubbleView) {

    }

    fun presentAnswer(answerText: String?, correctAnswer: Boolean) {
        mBubbleToast.showBubbleToast(answerText!!, correctAnswer)
    }

    /**
     * Starts a full-length round. The dismiss timer is cleared before it is set again, so calling
     * it twice leaves one pending message.
     */
    fun startRoundTimer() {
        restartRoundTimer(TimeUnit.SECONDS.toMillis(difficultyLevel.secondsPerRound.toLong()))
        startDismissTimer()
    }

    /**
     * Sets the new absolute end and schedules ROUND_OVER for it. The wrong-bubble dismiss cycle
     * restarts from now.
     */
    fun restartRoundTimer(timeInMilliseconds: Long) {
        stopRoundTimer()

        mRoundEnd = Date().time + timeInMilliseconds
        mTimerHandler.sendMessageDelayed(mTimerHandler.obtainMessage(ROUND_OVER), timeInMilliseconds)

        startDismissTimer()
    }

    fun stopRoundTimer() {
        mTimerHandler.removeMessages(ROUND_OVER)
    }

    /**
     * Removes one wrong bubble per interval of round length divided by (distractors + 1); for a 10
     * s round with 3 distractors that is every 2500 ms. The cycle runs only while more than one
     * text remains, so it stops when just the answer is left.
     */
    fun startDismissTimer() {
        stopDismissTimer()

        if (mButtonTextList == null) {
            Log.e("BubbleGameFragment", "startDismissTimer called with null mButtonTextList")
            return
        }

        if (mButtonTextList!!.size > 1) {
            val scoringSet = difficultyLevel
            val totalRoundDuration = TimeUnit.SECONDS.toMillis(scoringSet.secondsPerRound.toLong())
            val time = totalRoundDuration / (scoringSet.distractorCount + 1)

            mTimerHandler.sendMessageDelayed(mTimerHandler.obtainMessage(DISMISS_WRONG_ANSWER), time)
        }
    }

    fun stopDismissTimer() {
        mTimerHandler.removeMessages(DISMISS_WRONG_ANSWER)
    }

    fun haltAllTimers() {
        mTimerHandler.removeMessages(ROUND_OVER)
        mTimerHandler.removeMessages(DISMISS_WRONG_ANSWER)
        mTimerHandler.removeMessages(SELECT_CORRECT_ANSWER)
        mTimerHandler.removeMessages(DELAYED_ROUND_START)
        mTimerHandler.removeMessages(DELAYED_ROUND_END)
    }

    /**
     * When time is up, all wrong bubbles go and the cycle stops. The answer is picked for the
     * player 3000 ms later.
     */
    fun roundTimerFired() {
        mTimerHandler.removeMessages(DISMISS_WRONG_ANSWER)

        removeAllIncorrectBubbles()

        mTimerHandler.sendMessageDelayed(mTimerHandler.obtainMessage(SELECT_CORRECT_ANSWER), 3000)
    }

    /**
     * Each firing removes one bubble and schedules the next, forming the dismiss cycle.
     */
    fun dismissTimerFired() {
        removeIncorrectBubble()

        startDismissTimer()
    }

    fun extraDurationTimerFired() {
        fakeCorrectClick()
    }

    /**
     * Scores from the share of the round left, minus a penalty per wrong tap, plus 5, rounded down
     * to a multiple of scoringRoundFactor and at least minPointsPerRound. For example, with 10 s,
     * a 100/10 range, 3 distractors and a factor of 5, an answer at 4 s with one wrong tap gives
     * 54 - 22 + 5 = 37, which rounds down to 35.
     */
    private fun scoreRound() {
        // Halting first keeps pending dismiss or round messages from acting on the next round.
        haltAllTimers()

        val scoringSet = difficultyLevel
        val endTime = Date()

        val totalRoundDuration = TimeUnit.SECONDS.toMillis(scoringSet.secondsPerRound.toLong())

        // mRoundStart is shifted past pauses, so the time away does not count. After a forced pick
        // this value is negative, and the result falls to the minimum.
        val timeLeft = totalRoundDuration - (endTime.time - mRoundStart)

        var score = (timeLeft / totalRoundDuration.toDouble() * (scoringSet.maxPointsPerRound - scoringSet.minPointsPerRound)).toInt()

        val scaling = (1.0 / (scoringSet.distractorCount + 1).toFloat() * (scoringSet.maxPointsPerRound - scoringSet.minPointsPerRound)).toInt()

        score -= mChosenDistractors!!.size * scaling
        score += 5

        score = score / scoringSet.scoringRoundFactor * scoringSet.scoringRoundFactor

        score = Math.max(score, scoringSet.minPointsPerRound)

        // The label counts from the old total to the new one over 2000 ms.
        mCountingLabel.countText(mCurrentScore, mCurrentScore + score, 2000)

        mCurrentScore += score
        currentQuestion = currentQuestion + 1
        mRemainingTime = -1
        // Clearing the texts marks the next createNextQuestion as a fresh round.
        mButtonTextList = null

        val wordPopAnswer = WordPopAnswer()
        wordPopAnswer.setPoints(score)
        wordPopAnswer.setStringID(currentString!!.getId())
        wordPopAnswer.setWordString(currentString!!.getText())
        wordPopAnswer.setStringKey(currentString!!.getKey())
        wordPopAnswer.setWordDefinition(currentString!!.getDefinition())
        wordPopAnswer.setAudioURL(resourceHelper!!.getAudioUrlForString(currentString!!))
        wordPopAnswer.setChosenDistractors(mChosenDistractors)
        wordPopAnswer.setStart(mDateFormat!!.format(Date(mRoundStart)))
        wordPopAnswer.setEnd(mDateFormat!!.format(endTime))
        wordPopAnswer.setDuration(endTime.time - mRoundStart)

        mAnswers!!.add(wordPopAnswer)

        // Goes through the handler rather than a direct call, so the caller's remaining steps
        // finish before the next question starts.
        mTimerHandler.sendMessage(mTimerHandler.obtainMessage(DELAYED_ROUND_END))
    }

    /**
     * Replaces any existing pool and loads the three game sounds, keyed by the companion
     * constants.
     */
    fun setupSoundPool() {
        if (mSoundPool != null) {
            mSoundPool!!.release()
            mSoundPool = null
            mSoundMap = null
        }

        val audioAttributes = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()

        mSoundPool = SoundPool.Builder()
                .setAudioAttributes(audioAttributes)
                .build()

        mSoundMap = HashMap()

        mSoundMap!![DISMISS_SOUND] = mSoundPool!!.load(activity, R.raw.bubblespop, 1)
        mSoundMap!![INCORRECT_SOUND] = mSoundPool!!.load(activity, R.raw.bubblesincorrect, 1)
        mSoundMap!![CORRECT_SOUND] = mSoundPool!!.load(activity, R.raw.bubblescorrect, 1)
    }

    fun playIncorrect() {
        playSound(INCORRECT_SOUND)
    }

    fun playCorrect() {
        playSound(CORRECT_SOUND)
    }

    fun playDismiss() {
        playSound(DISMISS_SOUND)
    }

    /**
     * Plays at the music stream's current share of its maximum, on both channels; for example, a
     * volume of 7 out of 15 plays at about 0.47. The sample plays once at normal rate.
     */
    fun playSound(sound: Int) {
        val audioManager = activity!!.getSystemService(Context.AUDIO_SERVICE) as AudioManager

        val actualVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC).toFloat()
        val maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC).toFloat()
        val volume = actualVolume / maxVolume
        val rate = 1.0f

        /* Play sound */
        mSoundPool!!.play(mSoundMap!![sound]!!, volume, volume, 1, 0, rate)
    }

    private fun pauseActivity() {
        // Only a running round (its timer or time-out pick pending) keeps time; between rounds -1
        // stays, so the next round starts in full. Clamped at 0, so an expired round is saved as 0.
        if (mTimerHandler.hasMessages(ROUND_OVER) || mTimerHandler.hasMessages(SELECT_CORRECT_ANSWER)) {
            mRemainingTime = Math.max(0, mRoundEnd - Date().time)
        }
        haltAllTimers()
        // These values are read before stopProgress, because its end() call overwrites them with
        // end values.
        mRestartBackgroundColor = mLastProgressBackgroundColor
        mRestartProgressMarginPercentage = if (mLastProgressMargin != null)
            // The margin is stored as a fraction of the container height, for example 480 / 1200 =
            // 0.4.
            mLastProgressMargin!!.toFloat() / mFloatingContainer.height
        else
            0f
        stopProgress()

        for (i in 0 until mFloatingContainer.childCount) {
            try {
                // A failure while pausing a bubble is logged to Crashlytics; the loop goes on with
                // the remaining bubbles.
                val bubbleView = mFloatingContainer.getChildAt(i) as BubbleView
                bubbleView.pauseAnimations()
            } catch (e: NullPointerException) {
                Crashlytics.logException(e)
            }

        }
    }

    /**
     * Continues a paused round. With -1 saved there is nothing to continue. Otherwise the timer
     * restarts with the saved time, and the bar runs on from where stopProgress froze it, using
     * the default colors.
     */
    fun resumeActivity() {

        if (mRemainingTime == -1L) {
            return
        }

        // The paused time does not count: the round's start moves on with its end.
        mRoundStart += Date().time + mRemainingTime - mRoundEnd
        restartRoundTimer(mRemainingTime)

        startProgress(mRemainingTime)

        for (i in 0 until mFloatingContainer.childCount) {
            val bubbleView = mFloatingContainer.getChildAt(i) as BubbleView
            bubbleView.resumeAnimations()
        }
    }

    fun stopActivity() {
        haltAllTimers()
    }

    /**
     * Totals the points of every answered round against the maximum per round times the number of
     * rounds. For example, 35, 50 and 10 points at a maximum of 100 give 95 out of 300.
     */
    override fun onNextClick() {
        var totalScore = 0
        for (i in 0 until mAnswers!!.size) {
            totalScore += mAnswers!![i].getPoints()
        }

        val maxScore = difficultyLevel.maxPointsPerRound * mAnswers!!.size

        val activityCompleteInfo = ActivityCompleteInfo(totalScore, maxScore)

        (activity as ActivityHandler).finishCurrentActivity(correctKeys, incorrectKeys, activityType, activityCompleteInfo)
    }

    override fun onBackTapped() {
        this.activity!!.finish()
    }

    companion object {

        /**
         * These are message codes for mTimerHandler. The sound keys below belong to mSoundMap, so
         * the overlapping values do not collide.
         */
        private const val ROUND_OVER = 1
        private const val DISMISS_WRONG_ANSWER = 2
        private const val SELECT_CORRECT_ANSWER = 3
        private const val DELAYED_ROUND_START = 4
        private const val DELAYED_ROUND_END = 5

        private const val DISMISS_SOUND = 1
        private const val INCORRECT_SOUND = 2
        private const val CORRECT_SOUND = 3

        /**
         * The resource id travels in the arguments under "resId", which onCreate reads to build
         * the ResourceHelper.
         */
        fun newInstance(resId: String): BubbleGameFragment {

            val args = Bundle()

            val fragment = BubbleGameFragment()
            args.putString("resId", resId)
            fragment.arguments = args
            return fragment
        }
    }

}
