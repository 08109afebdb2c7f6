/*
 * Robolectric tests that drive TimerActivity through its buttons and menu, with ServiceHost
 * playing Android's part in starting, restarting and destroying TimerService. Both click and pass
 * end with host.serve(), so any service start or stop that the activity asked for takes effect
 * before the next step. pass moves the main looper's clock so the countdown ticks. Results are
 * read from TimerService's static fields, from the views, from shadows of the system services and
 * from the tasks recorded through the data thread.
 */
package com.symevo.android.symplproductivity

import android.animation.ObjectAnimator
import android.content.Context
import android.media.AudioManager
import android.net.wifi.WifiManager
import android.os.Vibrator
import android.view.View
import android.view.WindowManager
import android.widget.AutoCompleteTextView
import android.widget.TextView
import android.app.NotificationManager
import android.graphics.drawable.ColorDrawable
import android.support.v7.widget.Toolbar
import com.symevo.android.symplproductivity.data.entities.Task
import com.symevo.android.symplproductivity.timer.TimerService
import com.symevo.android.symplproductivity.ui.activities.TimerActivity
import com.symevo.android.symplproductivity.utils.TaskType
import com.symevo.android.symplproductivity.utils.TimerState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.util.concurrent.TimeUnit

/** The timer screen's jobs, run from its own controls. */
@RunWith(RobolectricTestRunner::class)
class TimerTest {
    private lateinit var activity: TimerActivity
    private lateinit var host: ServiceHost

    @Before
    fun openTimer() {
        resetAppState()
        activity = Robolectric.buildActivity(TimerActivity::class.java).setup().get()
        // The host reads the started and stopped service intents of this activity, so it is made
        // after the activity is built.
        host = ServiceHost(activity)
    }

    private fun click(id: Int) {
        activity.findViewById<View>(id).performClick()
        host.serve()
    }

    private fun pass(seconds: Long) {
        // Advances the main looper's clock by the given time and runs every message due by then,
        // including the countdown's delayed ticks.
        ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS)
        host.serve()
    }

    private fun screenTime() = activity.findViewById<TextView>(R.id.text_minutes).text.toString() + ":" +
            activity.findViewById<TextView>(R.id.text_seconds).text

    private fun shown(id: Int) = activity.findViewById<View>(id).visibility == View.VISIBLE

    private fun recordedTasks(): List<Task> = onDataThread { app.dataManager.db.taskDao().getTasksAfterAsc(0) }

    private fun finishOneMinuteSession() {
        // Stored as 0, the session duration gives a one-minute session: the finish test records a
        // length of 60,000 ms. pass(61) goes one second past its end.
        prefs().edit().putInt(key(R.string.pref_key_session_duration), 0).apply()
        click(R.id.image_button_start)
        pass(61)
    }

    @Test
    fun startCountsDownOnTheScreenAndInTheNotificationWithSessionSettings() {
        prefs().edit().putBoolean(key(R.string.pref_key_checkbox_disableWiFi), true)
                .putBoolean(key(R.string.pref_key_checkbox_disableSoundVibration), true).apply()
        val wifi = app.getSystemService(Context.WIFI_SERVICE) as WifiManager
        val audio = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        wifi.isWifiEnabled = true
        audio.ringerMode = AudioManager.RINGER_MODE_NORMAL

        click(R.id.image_button_start)
        // 150 s into the default 1,500 s session.
        pass(150)

        assertEquals(TimerState.RUNNING, TimerService.sState)
        // The default session is 1,500,000 ms, or 25 minutes.
        assertEquals(1_500_000L, TimerService.sCurrentSessionDuration)
        assertEquals("22:31", screenTime())
        // The ring drains over the same 25 minutes (Robolectric ends animators at once, so its length is read).
        val uiManager = (TimerActivity::class.java.getDeclaredField("uiManager\$delegate").apply { isAccessible = true }
                .get(activity) as Lazy<*>).value!!
        // The UI manager sits behind a Kotlin lazy delegate, so it is read through the generated
        // uiManager$delegate field, and its animator is then read by reflection.
        val ring = uiManager.javaClass.getDeclaredField("animator").apply { isAccessible = true }.get(uiManager) as ObjectAnimator
        assertEquals(1_500_000L, ring.duration)
        val notification = shadowOf(host.controller!!.get()).lastForegroundNotification
        // 22 min 31 s left is given in the notification as 23 minutes, rounded up.
        assertEquals("23 minutes left", shadowOf(notification).contentText)
        assertTrue(shown(R.id.image_button_pause) && shown(R.id.image_button_stop) && !shown(R.id.image_button_start))
        // With both checkboxes set, a running session silences the ringer and turns WiFi off.
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.ringerMode)
        assertFalse(wifi.isWifiEnabled)
    }

    @Test
    fun pauseKeepsTheTimeLeftAndResumeGoesOnFromItAndStopRestoresTheDevice() {
        prefs().edit().putBoolean(key(R.string.pref_key_checkbox_disableWiFi), true).apply()
        val wifi = app.getSystemService(Context.WIFI_SERVICE) as WifiManager
        wifi.isWifiEnabled = true
        click(R.id.image_button_start)
        pass(5)
        click(R.id.image_button_pause)
        assertEquals(TimerState.PAUSED, TimerService.sState)
        // Pausing leaves no service running: the host destroyed the controller.
        assertEquals(null, host.controller)
        val left = TimerService.sTimeLeft
        pass(30)
        // No time drains while the timer is paused, even over 30 s.
        assertEquals(left, TimerService.sTimeLeft)

        // The same button resumes the timer when it is paused.
        click(R.id.image_button_pause)
        pass(2)
        assertEquals(TimerState.RUNNING, TimerService.sState)
        // After 2 s of running, the time left has dropped by about 2,000 ms, within 200 ms.
        assertEquals((left - 2_000).toDouble(), TimerService.sTimeLeft.toDouble(), 200.0)
        // Neither the pause nor the resume records a task.
        assertTrue(recordedTasks().isEmpty())
        // The resumed session runs in a new TimerService, which still puts back what the first one changed.
        assertFalse(wifi.isWifiEnabled)
        click(R.id.image_button_stop)
        assertTrue(wifi.isWifiEnabled)
    }

    @Test
    fun stopRecordsASessionLongerThan45SecondsAndRestoresTheDevice() {
        prefs().edit().putBoolean(key(R.string.pref_key_checkbox_disableWiFi), true).apply()
        val wifi = app.getSystemService(Context.WIFI_SERVICE) as WifiManager
        wifi.isWifiEnabled = true

        click(R.id.image_button_start)
        pass(30)
        click(R.id.image_button_stop)
        // A 30 s session is below the 45 s the test name gives, so stopping it records nothing.
        assertTrue(recordedTasks().isEmpty())

        pass(1)
        click(R.id.image_button_start)
        pass(60)
        assertFalse(wifi.isWifiEnabled)
        click(R.id.image_button_stop)
        pass(1)

        val tasks = recordedTasks()
        assertEquals(1, tasks.size)
        // The 60 s session is recorded with its length, within 200 ms.
        assertEquals(60_000.0, tasks[0].length.toDouble(), 200.0)
        assertTrue(wifi.isWifiEnabled)
        // After the stop, the screen shows the full 25-minute session again.
        assertEquals("25:00", screenTime())
        assertTrue(shown(R.id.image_button_start) && !shown(R.id.image_button_stop))
    }

    @Test
    fun finishRecordsTheSessionNotifiesAndFollowsTheSoundAndVibrationCheckboxes() {
        val sounds = mutableListOf<DataSource>()
        // Every sound the timer prepares is recorded here and reported as 500 ms long.
        ShadowMediaPlayer.setMediaInfoProvider { sounds.add(it); ShadowMediaPlayer.MediaInfo(500, 0) }
        val vibrator = app.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator

        finishOneMinuteSession()

        assertEquals(TimerState.FINISHED, TimerService.sState)
        assertEquals(null, host.controller)
        assertEquals(listOf(60_000), recordedTasks().map { it.length })
        val notifications = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications
        assertEquals("Session finished", shadowOf(notifications.single()).contentTitle)
        assertTrue(shadowOf(vibrator).isVibrating)
        assertEquals(1, sounds.size)
        // A finished session offers break or continue in place of start.
        assertTrue(shown(R.id.button_break) && shown(R.id.button_continue) && !shown(R.id.image_button_start))

        prefs().edit().putBoolean(key(R.string.pref_key_checkbox_vibrateOnSessionEnd), false)
                .putBoolean(key(R.string.pref_key_checkbox_playSoundOnSessionEnd), false).apply()
        // Cleared so that the next check only sees vibration from the second session.
        vibrator.cancel()
        click(R.id.button_continue)
        pass(61)
        assertEquals(2, recordedTasks().size)
        assertFalse(shadowOf(vibrator).isVibrating)
        // With both checkboxes off, the second finish plays no new sound and does not vibrate, yet
        // it is still recorded.
        assertEquals(1, sounds.size)
    }

    @Test
    fun breakIsShortOrLongAsTheSessionCountSaysAndIsNotRecorded() {
        finishOneMinuteSession()
        // After one finished session the break is short: 5 minutes, with a green toolbar.
        click(R.id.button_break)
        assertEquals(TaskType.SHORT_BREAK, TimerService.sTaskType)
        assertEquals(5 * 60_000L, TimerService.sCurrentSessionDuration)
        val toolbar = activity.findViewById<Toolbar>(R.id.toolbar)
        assertEquals(app.getColor(R.color.greenPrimary), (toolbar.background as ColorDrawable).color)
        pass(60)
        click(R.id.image_button_stop)
        pass(1)
        assertEquals(1, recordedTasks().size)
        // Stopping the break after 60 s adds no task and brings the toolbar back to the primary
        // colour.
        assertEquals(app.getColor(R.color.lightColorPrimary), (toolbar.background as ColorDrawable).color)

        // With the long-break count stored as 0, the break after the next session is long: 20
        // minutes.
        prefs().edit().putInt(key(R.string.pref_key_long_break_after), 0).apply()
        click(R.id.image_button_start)
        pass(61)
        click(R.id.button_break)
        assertEquals(TaskType.LONG_BREAK, TimerService.sTaskType)
        assertEquals(20 * 60_000L, TimerService.sCurrentSessionDuration)
    }

    @Test
    fun continueStartsTheNextWorkSession() {
        finishOneMinuteSession()
        click(R.id.button_continue)
        assertEquals(TimerState.RUNNING, TimerService.sState)
        assertEquals(TaskType.WORK_SESSION, TimerService.sTaskType)
        // Continue starts a new service at once.
        assertNotNull(host.controller)
    }

    @Test
    fun taskNameSuggestsEarlierNamesIsRecordedAndClears() {
        // Dated 1 ms so that it is after 0, which every task query here asks from.
        onDataThread { app.dataManager.addTask(Task(name = "Reading", length = 60_000, date = 1L)) }
        shadowOf(activity).clickMenuItem(R.id.action_add_task_name)
        // The menu item shows the name field, and one second of the looper lets its suggestions
        // arrive.
        pass(1)
        val field = activity.findViewById<AutoCompleteTextView>(R.id.edit_text_task_name)
        assertTrue(shown(R.id.layout_timer_task_field))
        assertEquals("Reading", field.adapter.getItem(0))

        field.setText("Writing")
        finishOneMinuteSession()
        // The text in the field becomes the name of the session recorded when it finishes.
        assertEquals("Writing", recordedTasks().last().name)

        click(R.id.image_button_clear_task_name)
        assertEquals("", field.text.toString())
        assertEquals("", TimerService.sTaskName)
    }

    @Test
    fun keepsTheScreenOnAsItsCheckboxSays() {
        // A fresh install keeps the screen on by default.
        assertTrue(shadowOf(activity.window).getFlag(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON))

        prefs().edit().putBoolean(key(R.string.pref_key_checkbox_keepScreenOn), false).apply()
        // An activity built after the checkbox is turned off comes up without the flag.
        val other = Robolectric.buildActivity(TimerActivity::class.java).setup().get()
        assertFalse(shadowOf(other.window).getFlag(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON))
    }
}
