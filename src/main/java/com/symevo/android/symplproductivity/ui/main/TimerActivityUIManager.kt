/*
 * Runs the visuals of a TimerActivity screen: the countdown progress bar, which control buttons
 * show and where they slide, the sliding task-name field, and the work or break color scheme.
 * Views are looked up lazily from the activity, so its layout must be set before any method here
 * touches them. One ObjectAnimator, held in animator, counts the bar's progress down from 3600
 * toward 0. setAnimator or startAnimation create it, and the pause, resume and end methods act on
 * it. Every slide is relative (xBy/yBy), so each outward move must be matched by its return, and
 * each slide that calls lockButtons holds the activity's lockButtons flag for its length.
 */
package com.symevo.android.symplproductivity.ui.main

import android.animation.ObjectAnimator
import android.content.SharedPreferences
import android.content.res.Resources
import android.graphics.PorterDuff
import android.os.Handler
import android.preference.PreferenceManager
import android.support.constraint.ConstraintLayout
import android.support.v4.content.res.ResourcesCompat
import android.support.v4.view.animation.FastOutSlowInInterpolator
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView
import kotlin.math.ceil

import com.symevo.android.symplproductivity.R
import com.symevo.android.symplproductivity.timer.TimerService
import com.symevo.android.symplproductivity.ui.activities.TimerActivity
import com.symevo.android.symplproductivity.utils.TaskType
import com.symevo.android.symplproductivity.utils.ThemeManager
import com.symevo.android.symplproductivity.utils.TimerState
import com.symevo.android.symplproductivity.utils.getAttributeColor

class TimerActivityUIManager(private val activity: TimerActivity) {

    private val taskField: FrameLayout by lazy {
        activity.findViewById<FrameLayout>(R.id.layout_timer_task_field)
    }
    private val bDeleteEditText: ImageButton by lazy {
        activity.findViewById<ImageButton>(R.id.image_button_clear_task_name)
    }
    private val pbTimer: ProgressBar by lazy {
        activity.findViewById<ProgressBar>(R.id.progress_bar_timer)
    }
    private val bStart: ImageButton by lazy {
        activity.findViewById<ImageButton>(R.id.image_button_start)
    }
    private val bContinue: Button by lazy {
        activity.findViewById<Button>(R.id.button_continue)
    }
    private val bPause: ImageButton by lazy {
        activity.findViewById<ImageButton>(R.id.image_button_pause)
    }
    private val bStop: ImageButton by lazy {
        activity.findViewById<ImageButton>(R.id.image_button_stop)
    }
    private val bTakeBreak: Button by lazy {
        activity.findViewById<Button>(R.id.button_break)
    }

    private val tvMinutes: TextView by lazy {
        activity.findViewById<TextView>(R.id.text_minutes)
    }
    private val tvSeconds: TextView by lazy {
        activity.findViewById<TextView>(R.id.text_seconds)
    }

    private val preferences: SharedPreferences by lazy {
        PreferenceManager.getDefaultSharedPreferences(activity)
    }

    private val resources: Resources by lazy {
        activity.resources
    }

    /**
     * Animation lengths in milliseconds.
     */
    private val defaultAnimationDuration: Long = 400
    private val restoreStateAnimationDuration: Long = 500
    private val buttonAnimationDuration: Long = 450
    private val taskFieldAnimationDuration: Long = 300
    /**
     * True while Take a break and Continue are spread apart by animateButtonsOnTimerFinished,
     * false once restoreButtonsOnTimerFinished has moved them back.
     */
    private var restoreBreakContinuePosition = false

    /**
     * Horizontal distances passed to xBy; the same value moves a button out and then back.
     */
    val circleButtonXAxisChange: Float = 200f
    private val rectangleButtonXAxisChange: Float = 275f

    /**
     * Set by setAnimator or startAnimation; pauseAnimation reads it without an initialization
     * check, so it must only be called after one of those.
     */
    private lateinit var animator: ObjectAnimator

    fun showTaskField() {
        // Made visible first so the field can be seen sliding in.
        taskField.visibility = View.VISIBLE
        yViewAnimation(
            taskField,
            taskField.resources.getDimension(R.dimen.taskField_offset),
            taskFieldAnimationDuration
        )
        lockButtons(taskFieldAnimationDuration)
    }

    fun hideTaskField() {
        yViewAnimation(
            taskField,
            -taskField.resources.getDimension(R.dimen.taskField_offset),
            taskFieldAnimationDuration
        )
        lockButtons(taskFieldAnimationDuration)
        // The field turns invisible only after it has slid out.
        Handler().postDelayed({ taskField.visibility = View.INVISIBLE }, taskFieldAnimationDuration)
    }

    /**
     * Builds the countdown for a session already in progress. For example, a 1,500,000 ms session
     * with 600 s left starts the bar at 1440 and runs 600,000 ms down to 0.
     */
    fun setAnimator(
        sessionDuration: Long,
        totalSecondsLeft: Long,
        onLaunch: Boolean = false
    ) {
        // Cancels the old animator so two animators never write the progress at once.
        if (this::animator.isInitialized) {
            animator.cancel()
            pbTimer.clearAnimation()
        }
        val startFrom = getStartFrom(sessionDuration, totalSecondsLeft)

        animator = ObjectAnimator.ofInt(
            pbTimer,
            "progress",
            startFrom.toInt(),
            0
        ).apply {
            // The animation lasts exactly the remaining time, so the bar reaches 0 when the timer
            // does.
            duration = totalSecondsLeft * 1000
            interpolator = LinearInterpolator()
        }

        // Starting and then pausing at once shows the bar at startFrom and holds it there with the
        // play icon, until resumeAnimation continues from that point.
        if (onLaunch) {
            bPause.setImageResource(R.drawable.ic_play)
            animator.start()
            animator.pause()
        }
    }

    /**
     * With continueCurrent, resumes from the remaining time of the service's current session.
     * Otherwise it runs a fresh countdown over the full bar for the session type.
     */
    fun startAnimation(type: TaskType, totalSecondsLeft: Long, continueCurrent: Boolean = false) {
        if (continueCurrent) {
            setAnimator(TimerService.sCurrentSessionDuration, totalSecondsLeft)
        } else {
            // A fresh session always starts from a full bar.
            animator = ObjectAnimator.ofInt(pbTimer, "progress", 3600, 0).apply {
                interpolator = LinearInterpolator()
                duration = when (type) {
                    // The duration is the preference plus one minute, in milliseconds, as in
                    // TimerService. The default 24 gives 25 × 60 × 1000 = 1,500,000 ms. Short and
                    // long breaks default to 4 and 19, giving 5 and 20 minutes.
                    TaskType.WORK_SESSION -> (((preferences.getInt(
                        resources.getString(R.string.pref_key_session_duration), 24
                    ) + 1) * 60) * 1000).toLong()
                    TaskType.SHORT_BREAK -> (((preferences.getInt(
                        resources.getString(R.string.pref_key_short_break_duration), 4
                    ) + 1) * 60) * 1000).toLong()
                    TaskType.LONG_BREAK -> (((preferences.getInt(
                        resources.getString(R.string.pref_key_long_break_duration), 19
                    ) + 1) * 60) * 1000).toLong()
                }
            }
        }
        animator.start()
    }

    /**
     * Scales seconds left onto the 0–3600 progress range. The Long division truncates the session
     * to whole seconds (1,500,500 ms gives 1500 s, coefficient 2.4), and ceil rounds the result
     * up, so 600 s left gives 1440.
     */
    private fun getStartFrom(currentSessionDuration: Long, totalSecondsLeft: Long): Long {
        val coefficient = 3600.0 / (currentSessionDuration / 1000)
        val startFrom = ceil(totalSecondsLeft * coefficient)
        return startFrom.toLong()
    }

    /**
     * Does nothing if no countdown was ever created; otherwise it stops it and refills the bar.
     */
    fun endAnimation() {
        if (this::animator.isInitialized) {
            animator.cancel()
            pbTimer.clearAnimation()
            animateTimerToInitialState()
        }
    }

    /**
     * Fills the bar from 0 to 3600 using ObjectAnimator's default interpolator.
     */
    fun animateTimerToInitialState(duration: Long = restoreStateAnimationDuration) {
        val animation = ObjectAnimator.ofInt(pbTimer, "progress", 0, 3600).apply {
            setDuration(duration)
        }
        animation.start()
        // Cancelled and cleared after twice its length, by which time the fill has finished.
        Handler().postDelayed({
            animation.cancel()
            pbTimer.clearAnimation()
        }, duration * 2)
    }

    fun pauseAnimation() {
        if (animator.isRunning) {
            animator.pause()
            bPause.setImageResource(R.drawable.ic_play)
        }
    }

    /**
     * Only a paused animator is resumed and its icon switched to pause.
     */
    fun resumeAnimation() {
        if (this::animator.isInitialized) {
            if (animator.isPaused) {
                animator.resume()
                bPause.setImageResource(R.drawable.ic_pause)
            }
        }
    }

    /**
     * Pairs each state's button visibility with slides. With animate set to false, only visibility
     * changes and no position moves.
     */
    fun updateButtons(state: TimerState, animate: Boolean = true) {
        when (state) {
            TimerState.RUNNING -> {
                displayButtons(state)
                if (animate) {
                    animateButtonsOnTimerStart()
                    // If a finished timer left Take a break and Continue spread apart, they are
                    // moved back so their next spread starts from the same place.
                    if (restoreBreakContinuePosition) {
                        restoreButtonsOnTimerFinished()
                    }
                }
            }
            TimerState.PAUSED -> {
                displayButtons(state)
            }
            TimerState.NOT_RUNNING -> {
                if (animate) {
                    animateButtonsOnTimerStop()
                    // Pause and stop stay visible while sliding back. The start button replaces
                    // them 370 ms later (450 − 80), just before the slide ends.
                    Handler().postDelayed({ displayButtons(state) }, buttonAnimationDuration - 80)
                } else {
                    displayButtons(state)
                }
            }
            TimerState.FINISHED -> {
                displayButtons(state)
                if (animate) {
                    // Spreads the two rectangle buttons apart and slides the now hidden pause and
                    // stop back, balancing the spread made when the timer started.
                    animateButtonsOnTimerFinished()
                    animateButtonsOnTimerStop()
                }
            }
        }
    }

    /**
     * Check if Continue and Take a break buttons position is correct.
     */
    fun checkRectButtonsPosition() {
        if (bContinue.visibility == View.VISIBLE
            && bTakeBreak.visibility == View.VISIBLE) {
            // Equal x means the two buttons still overlap and were never spread, so they are
            // spread after a 10 ms delay.
            if (bContinue.x == bTakeBreak.x) {
                Handler()
                    .postDelayed({ animateButtonsOnTimerFinished() }, 10)
            }
        }
    }

    /**
     * RUNNING and PAUSED show the same buttons; only the pause icon, set elsewhere, tells them
     * apart.
     */
    private fun displayButtons(state: TimerState) {
        when (state) {
            TimerState.RUNNING -> {
                bPause.visibility = View.VISIBLE
                bStop.visibility = View.VISIBLE
                bStart.visibility = View.INVISIBLE
                bTakeBreak.visibility = View.INVISIBLE
                bContinue.visibility = View.INVISIBLE
            }
            TimerState.PAUSED -> {
                bPause.visibility = View.VISIBLE
                bStop.visibility = View.VISIBLE
                bStart.visibility = View.INVISIBLE
                bTakeBreak.visibility = View.INVISIBLE
                bContinue.visibility = View.INVISIBLE
            }
            TimerState.NOT_RUNNING -> {
                bStart.visibility = View.VISIBLE
                bPause.visibility = View.INVISIBLE
                bStop.visibility = View.INVISIBLE
                bTakeBreak.visibility = View.INVISIBLE
                bContinue.visibility = View.INVISIBLE
            }
            TimerState.FINISHED -> {
                bTakeBreak.visibility = View.VISIBLE
                bContinue.visibility = View.VISIBLE
                bPause.visibility = View.INVISIBLE
                bStop.visibility = View.INVISIBLE
                bStart.visibility = View.INVISIBLE
            }
        }
    }

    /**
     * Pause moves left and stop moves right, and animateButtonsOnTimerStop makes the opposite
     * moves.
     */
    private fun animateButtonsOnTimerStart() {
        xButtonAnimation(bPause, -circleButtonXAxisChange)
        xButtonAnimation(bStop, circleButtonXAxisChange)
        lockButtons()
    }

    private fun animateButtonsOnTimerStop() {
        xButtonAnimation(bPause, circleButtonXAxisChange)
        xButtonAnimation(bStop, -circleButtonXAxisChange)
        lockButtons()
    }

    /**
     * Sets the flag first so updateButtons knows to undo this spread later.
     */
    private fun animateButtonsOnTimerFinished() {
        restoreBreakContinuePosition = true
        xButtonAnimation(bTakeBreak, -rectangleButtonXAxisChange)
        xButtonAnimation(bContinue, rectangleButtonXAxisChange)
        lockButtons()
    }

    /**
     * Makes no lockButtons call of its own; when reached from updateButtons,
     * animateButtonsOnTimerStart has just locked for the same duration.
     */
    private fun restoreButtonsOnTimerFinished() {
        restoreBreakContinuePosition = false
        xButtonAnimation(bTakeBreak, rectangleButtonXAxisChange)
        xButtonAnimation(bContinue, -rectangleButtonXAxisChange)
    }

    /**
     * Moves relative to the current position with FastOutSlowInInterpolator. Because of that,
     * showTaskField and hideTaskField move by +offset and −offset and only return the field to its
     * place when they alternate.
     */
    fun yViewAnimation(view: View, yChange: Float, duration: Long = defaultAnimationDuration) {
        view.animate()
            .setDuration(duration)
            .yBy(yChange)
            .setInterpolator(FastOutSlowInInterpolator())
            .start()
    }

    /**
     * Same relative move along x. linearInterpolator picks constant speed instead of the ease-out
     * curve.
     */
    fun xViewAnimation(
        view: View,
        xChange: Float,
        duration: Long = defaultAnimationDuration,
        linearInterpolator: Boolean = false
    ) {
        val interpolator =
            if (linearInterpolator) LinearInterpolator() else FastOutSlowInInterpolator()
        view.animate()
            .setDuration(duration)
            .xBy(xChange)
            .setInterpolator(interpolator)
            .start()
    }

    private fun xButtonAnimation(
        view: View,
        xChange: Float,
        linearInterpolator: Boolean = false
    ) {
        xViewAnimation(view, xChange, buttonAnimationDuration, linearInterpolator)
    }

    /**
     * Lock buttons for the time of the [duration] of an animation.
     */
    private fun lockButtons(duration: Long = buttonAnimationDuration) {
        activity.lockButtons = true
        Handler().postDelayed({ activity.lockButtons = false }, duration + 50)
    }

    /**
     * Switches the screen to the break palette, chosen by the current theme, and passes it to
     * setColors. restoreColors reverses this.
     */
    fun setBreakColors() {
        val theme = activity.theme
        val colorPrimaryDark: Int
        val colorPrimary: Int
        val colorBackground: Int
        val timerTimeColor: Int

        when (ThemeManager.currentTheme) {
            // The dark and black themes take these four colors from theme attributes, and every
            // other theme uses the green palette. The accent and the timer background are green in
            // both cases.
            ThemeManager.DARK, ThemeManager.BLACK -> {
                colorPrimaryDark =
                    activity.getAttributeColor(R.attr.colorPrimaryDark)
                colorPrimary =
                    activity.getAttributeColor(R.attr.colorPrimary)
                colorBackground =
                    activity.getAttributeColor(R.attr.background)
                timerTimeColor =
                    activity.getAttributeColor(R.attr.timerTimeColor)
            }
            else -> {
                colorPrimaryDark =
                    ResourcesCompat.getColor(resources, R.color.greenPrimaryDark, theme)
                colorPrimary = ResourcesCompat.getColor(resources, R.color.greenPrimary, theme)
                colorBackground =
                    ResourcesCompat.getColor(resources, R.color.greenBackground, theme)
                timerTimeColor = ResourcesCompat.getColor(resources, R.color.greenAccent, theme)
            }
        }
        setColors(
            colorPrimaryDark,
            colorPrimary,
            ResourcesCompat.getColor(resources, R.color.greenAccent, theme),
            colorBackground,
            ResourcesCompat.getColor(resources, R.color.greenTimerBackground, theme),
            timerTimeColor
        )
    }

    /**
     * Puts back the colors from the current theme's attributes, undoing setBreakColors.
     */
    fun restoreColors() {
        setColors(
            activity.getAttributeColor(R.attr.colorPrimaryDark),
            activity.getAttributeColor(R.attr.colorPrimary),
            activity.getAttributeColor(R.attr.colorAccent),
            activity.getAttributeColor(R.attr.background),
            activity.getAttributeColor(R.attr.timerBackgroundColor),
            activity.getAttributeColor(R.attr.timerTimeColor)
        )
    }

    /**
     * Applies one palette to the status bar, toolbar, timer layout background, progress bars,
     * pause and stop buttons and the minute and second texts.
     */
    private fun setColors(
        colorPrimaryDark: Int,
        colorPrimary: Int,
        colorAccent: Int,
        colorBackground: Int,
        timerBackgroundColor: Int,
        timerTimeColor: Int
    ) {
        val window = activity.window
        window.statusBarColor = colorPrimaryDark
        activity.toolbar.setBackgroundColor(colorPrimary)
        val layoutTimer: ConstraintLayout = activity.findViewById(R.id.layout_timer)
        layoutTimer.setBackgroundColor(colorBackground)
        setViewColor(bDeleteEditText, colorAccent)
        setViewColor(pbTimer, colorAccent)
        val progressBarBackground: ProgressBar =
            activity.findViewById(R.id.progress_bar_timer_background)
        setViewColor(progressBarBackground, timerBackgroundColor)
        setViewColor(bPause, colorAccent)
        setViewColor(bStop, colorAccent)
        setViewColor(tvMinutes, timerTimeColor)
        setViewColor(tvSeconds, timerTimeColor)
        // The clear button's background is tinted by setViewColor, and this call also tints its
        // image.
        bDeleteEditText.setColorFilter(colorAccent, PorterDuff.Mode.SRC_ATOP)
    }

    /**
     * Progress bars get their progress drawable tinted, image buttons their background, and text
     * views their text color. With SRC_ATOP the color covers only the drawable's opaque pixels.
     * Views of any other type are left unchanged.
     */
    private fun setViewColor(view: View, color: Int) {
        when (view) {
            is ProgressBar -> {
                view.progressDrawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP)
            }
            is ImageButton -> {
                view.background.setColorFilter(color, PorterDuff.Mode.SRC_ATOP)
            }
            is TextView -> {
                view.setTextColor(color)
            }
        }
    }
}
