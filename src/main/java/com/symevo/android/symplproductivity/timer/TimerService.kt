/*
 * Runs one pomodoro task (a work session, a short break or a long break) as a countdown inside a
 * Service, keeping its progress in companion fields so the UI and a later service instance can
 * read and resume it. onStartCommand calls startTask, which works out the duration from
 * preferences unless the task is being resumed from PAUSED, and then starts a PomodoroTimer. Each
 * tick stores the time left, broadcasts it to TimerActivity while the screen is on, and refreshes
 * the foreground notification. When the countdown ends or the service is destroyed,
 * writeTaskToDatabase records the elapsed time, and for a work session that was not paused it
 * counts the session and restores the device settings.
 */
package com.symevo.android.symplproductivity.timer

import android.app.Notification
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.CountDownTimer
import android.os.IBinder
import android.os.PowerManager
import android.preference.PreferenceManager
import android.support.v4.content.LocalBroadcastManager
import android.util.Log
import com.symevo.android.symplproductivity.App
import com.symevo.android.symplproductivity.R
import com.symevo.android.symplproductivity.data.entities.Task
import com.symevo.android.symplproductivity.notifications.CustomNotificationManager
import com.symevo.android.symplproductivity.ui.activities.TimerActivity
import com.symevo.android.symplproductivity.utils.LocaleHelper
import com.symevo.android.symplproductivity.utils.TaskType
import com.symevo.android.symplproductivity.utils.TimerState
import org.jetbrains.anko.bundleOf

class TimerService: Service() {

    companion object {
        private const val TAG = "TimerService"
        private const val SERVICE_ID = 623
        /**
         * Tick period in milliseconds, so the UI and the notification are refreshed up to ten
         * times per second.
         */
        private const val INTERVAL = 100L

        /**
         * These live in the companion object so that a new TimerService started after a pause
         * picks up the same remaining time and duration. Only this class can write them.
         */
        var sTimeLeft: Long = 0L
            private set
        var sCurrentSessionDuration: Long = 0L
            private set
        /**
         * startTask, onDestroy and onFinish all branch on this value. When it is PAUSED as the
         * service stops, the saved time is kept, onFinish is ignored, and device settings stay
         * changed until the resumed session ends.
         */
        var sState: TimerState = TimerState.NOT_RUNNING
        var sTaskType: TaskType = TaskType.WORK_SESSION
        var sTaskName: String = ""
        var sNumConsecutiveTasks: Int = 0
            private set
        /**
         * When set, the next tick rebuilds the notification in the current language and then
         * clears the flag.
         */
        var sLocaleChanged: Boolean = false
    }

    private val preferences: SharedPreferences by lazy { PreferenceManager.getDefaultSharedPreferences(this) }
    private val duringSessionSettings: DuringSessionSettings by lazy { DuringSessionSettings(application) }
    /**
     * This is assigned only in startTask, so onStartCommand must have run before onDestroy cancels
     * it.
     */
    private lateinit var pomodoroTimer: CountDownTimer

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        startTask()
        return super.onStartCommand(intent, flags, startId)
    }

    override fun onDestroy() {
        pomodoroTimer.cancel()
        // When the state is FINISHED, onFinish has already written the task, so this check
        // prevents a second write.
        if (sState != TimerState.FINISHED) {
            writeTaskToDatabase();
        }
        stopForeground(true)
        super.onDestroy()
    }

    private fun startTask() {

        // Initialise timer variables if we are starting a new task; these variables are kept the same
        // from the previous task if we are starting a previously paused task again
        if (sState != TimerState.PAUSED) {
            when (sTaskType) {
                TaskType.WORK_SESSION -> {
                    // The stored preference is one less than the length in minutes. For example,
                    // the default of 24 gives (24+1)*60*1000 = 1,500,000 ms, which is 25 minutes.
                    sCurrentSessionDuration = (preferences.getInt(resources.getString(R.string.pref_key_session_duration), 24) + 1) * 60 * 1000L
                    // Device settings are changed only on a fresh work session. A resumed session
                    // skips this, so the defaults saved at the first start are not overwritten
                    // with the already silenced state.
                    duringSessionSettings.update()
                }
                TaskType.SHORT_BREAK -> sCurrentSessionDuration = (preferences.getInt(resources.getString(R.string.pref_key_short_break_duration), 4) + 1) * 60 * 1000L
                TaskType.LONG_BREAK ->  sCurrentSessionDuration = (preferences.getInt(resources.getString(R.string.pref_key_long_break_duration), 19) + 1) * 60 * 1000L
            }
            sTimeLeft = sCurrentSessionDuration
        }

        sState = TimerState.RUNNING
        Log.d(TAG, "Starting pomodoroTimer for ${sTimeLeft/1000/60} minutes")
        Log.d(TAG, "sTimeLeft = $sTimeLeft")
        // A new timer is created on every start. It counts from sTimeLeft, so a resumed task
        // continues from where it was paused.
        pomodoroTimer = PomodoroTimer(sTimeLeft, INTERVAL)
        pomodoroTimer.start()
    }

    private fun writeTaskToDatabase() {
        // A finished task counts in full. Otherwise the elapsed time is counted: a 25 minute
        // session stopped with 10 minutes left gives 1,500,000 - 600,000 = 900,000 ms.
        val taskDurationCompleted = if (sState == TimerState.FINISHED) sCurrentSessionDuration else sCurrentSessionDuration - sTimeLeft

        if (sTaskType == TaskType.WORK_SESSION && sState != TimerState.PAUSED) {
            updateNumConsecutiveTasks()

            // Revert settings to user defaults
            duringSessionSettings.restore()

            // Only work sessions longer than 45 seconds are written to the DB
            if (taskDurationCompleted > 45_000) {
                Log.d(TAG, "Writing the task to the database -> taskDurationCompleted = $taskDurationCompleted")
                val task = Task(name = sTaskName, length = taskDurationCompleted.toInt(), date = System.currentTimeMillis())
                (application as App).dataManager.addTask(task)
            } else {
                Log.d(TAG, "Will not write task to database: taskDurationCompleted = $taskDurationCompleted")
            }
        }

        // The analytics event is logged for any task type longer than 45 seconds, including one
        // that was paused.
        if (taskDurationCompleted > 45_000) {
            val taskType = when (sTaskType) {
                TaskType.SHORT_BREAK -> "short_break"
                TaskType.LONG_BREAK -> "long_break"
                TaskType.WORK_SESSION -> "regular_session"
            }

            (applicationContext as App).logFirebaseEvent("task_completed", bundleOf(
                    Pair("task_duration", taskDurationCompleted),
                    Pair("task_type", taskType)))
        }
    }

    private fun updateNumConsecutiveTasks() {
        val numPreviousConsecutiveTasks = sNumConsecutiveTasks
        // For example, a 25 minute session with 5 minutes left gives 1,200,000 / 1,500,000 * 100 =
        // 80, which reaches the threshold.
        val percentageCompleted = ((sCurrentSessionDuration - sTimeLeft).toFloat() / sCurrentSessionDuration * 100).toInt()

        Log.d(TAG, "$percentageCompleted% of the task completed")
        // Increment value only if the task has finished or, when not paused, at least 80% of the task has been done
        if (sState == TimerState.FINISHED || (sState != TimerState.PAUSED && percentageCompleted >= 80)) sNumConsecutiveTasks++

        Log.d(TAG, "Updated the number of consecutive tasks: $numPreviousConsecutiveTasks -> $sNumConsecutiveTasks")
    }

    private fun showNotificationOnTimerEnd() {
        // The end notification and its sound are built with the context returned by
        // LocaleHelper.setLocale for the language chosen in preferences.
        val language = PreferenceManager.getDefaultSharedPreferences(this)
                .getString(resources.getString(R.string.pref_key_list_language), "")
        val context = LocaleHelper.setLocale(this, language)
        CustomNotificationManager.showStatusBarNotification(context)
        CustomNotificationManager.playTimerEndNotification(context)
    }

    private fun showTimerRunningNotification(timeLeft: Long) : Notification {
        val language = PreferenceManager.getDefaultSharedPreferences(this)
                .getString(resources.getString(R.string.pref_key_list_language), "")
        val context = LocaleHelper.setLocale(this, language)
        return CustomNotificationManager.buildTimerRunningNotification(context, timeLeft)
    }

    private fun sendUpdateToUI(timeLeft: Long) {
        // This local broadcast uses the action "TimeLeft" and carries the milliseconds left under
        // TimerActivity's extra key.
        val intent = Intent("TimeLeft").putExtra(TimerActivity.EXTRA_BROADCAST_RECEIVER, timeLeft)
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
    }

    private inner class PomodoroTimer(duration: Long, interval: Long) : CountDownTimer(duration, interval) {

        override fun onTick(millisUntilFinished: Long) {
            sTimeLeft = millisUntilFinished
            val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
            if (powerManager.isInteractive) {
                // Send update to UI only if screen is ON
                sendUpdateToUI(millisUntilFinished)
            }
            // The check tests the whole session length, not the time left. Durations set by
            // startTask are whole minutes, so it holds and the foreground notification is rebuilt
            // on every tick. The locale branch is reached only for other durations.
            if ((sCurrentSessionDuration / 1000) % 60 == 0L) {
                startForeground(SERVICE_ID, showTimerRunningNotification(sTimeLeft))
            } else if (sLocaleChanged) {
                startForeground(SERVICE_ID, showTimerRunningNotification(sTimeLeft))
                sLocaleChanged = false
            }

        }

        override fun onFinish() {
            Log.d(TAG, "PomodoroTimer onFinish() called")

            // onFinish() may still be called after the state was set to PAUSED, so ignore it then
            if (sState == TimerState.PAUSED) return

            // FINISHED is set before the write so that the full duration is recorded, and so that
            // the onDestroy triggered by stopSelf does not write the task again.
            sState = TimerState.FINISHED

            sendUpdateToUI(0L)

            showNotificationOnTimerEnd()

            writeTaskToDatabase()

            // Stopping the service leads to onDestroy, which cancels the timer and removes the
            // foreground notification.
            stopSelf()
        }
    }
}
