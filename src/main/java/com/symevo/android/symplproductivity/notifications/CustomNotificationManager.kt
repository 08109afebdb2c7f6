/*
 * Signals the end of a timer session and builds the timer's status-bar notifications. At session
 * end the code can vibrate, play a sound and post a tappable notice, and while the timer runs it
 * returns an ongoing notification with the minutes left for the caller to post. Both notifications
 * choose their wording from TimerService.sTaskType as it stands at call time. On API 26 and later,
 * every build first registers one low-importance, silent channel; below that, an empty channel id
 * is passed.
 */
package com.symevo.android.symplproductivity.notifications

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.media.MediaPlayer
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.preference.PreferenceManager
import android.support.annotation.RequiresApi
import android.support.v4.app.NotificationCompat

import com.symevo.android.symplproductivity.App
import com.symevo.android.symplproductivity.R
import com.symevo.android.symplproductivity.timer.TimerService
import com.symevo.android.symplproductivity.ui.activities.TimerActivity
import com.symevo.android.symplproductivity.utils.TaskType

import org.jetbrains.anko.bundleOf

object CustomNotificationManager {

  private const val MAIN_CHANNEL = "symplproductivity"
  private const val MAIN_CHANNEL_NAME = "Sympl Productivity Tasks"

  fun playTimerEndNotification(context: Context) {
    val res = context.resources
    val sharedPref = PreferenceManager.getDefaultSharedPreferences(context)

    if (sharedPref.getBoolean(res.getString(R.string.pref_key_checkbox_vibrateOnSessionEnd), true)) {
      val vibrator: Vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
      // Durations are in milliseconds, alternating off and on: start at once, vibrate 300, pause
      // 100, vibrate 800; repeat index -1 plays the pattern once.
      val vibratePattern = longArrayOf(0, 300L, 100L, 800L)
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        val effect = VibrationEffect.createWaveform(vibratePattern, -1)
        vibrator.vibrate(effect)
      } else {
        @Suppress("DEPRECATION")
        vibrator.vibrate(vibratePattern, -1)
      }
    }

    if (sharedPref.getBoolean(res.getString(R.string.pref_key_checkbox_playSoundOnSessionEnd),
            true)) {
      try {
        // MediaPlayer.create returns null when the player cannot be created, which makes the next
        // call throw; the catch logs an analytics event instead of crashing. On success the player
        // stops and releases itself when playback completes.
        val mediaPlayer = MediaPlayer.create(context, R.raw.end_sound)
        mediaPlayer.setOnCompletionListener { mp ->
          mp?.stop()
          mp?.release()
        }
        mediaPlayer.start()
      } catch (e: NullPointerException) {
        val app = context.applicationContext as App
        app.logFirebaseEvent("media_player_error",
            bundleOf("error_msg" to "Null Pointer Exception on calling mediaPlayer.start()"))
      }
    }
  }

  fun showStatusBarNotification(context: Context) {
    val res = context.resources
    // The builder needs a channel id; below API 26 channels do not exist, so an empty id is
    // passed.
    val channelId = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) createNotificationChannel(context) else ""

    val mBuilder = NotificationCompat.Builder(context, channelId)
    mBuilder.setAutoCancel(true)
        .setSmallIcon(R.mipmap.ic_launcher_round)

    // Any task type other than WORK_SESSION gets the break wording.
    if (TimerService.sTaskType == TaskType.WORK_SESSION) {
      mBuilder.setContentTitle(res.getString(R.string.notification_task_title))
          .setContentText(res.getString(R.string.notification_task_text))
    } else {
      mBuilder.setContentTitle(res.getString(R.string.notification_break_title))
          .setContentText(res.getString(R.string.notification_break_text))
    }

    val intent = Intent(context, TimerActivity::class.java).apply {
      // CLEAR_TOP with SINGLE_TOP brings an existing TimerActivity to the front and hands it the
      // intent instead of stacking a new instance.
      addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
      action = res.getString(R.string.notification_intentAction_breakContinue)
    }
    val resultPendingIntent = PendingIntent.getActivity(
        context, 0, intent, 0)
    mBuilder.setContentIntent(resultPendingIntent)

    val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as
        NotificationManager
    // The fixed id 0 means each call replaces the previous end-of-session notification rather than
    // adding another.
    notificationManager.notify(0, mBuilder.build())
  }

  fun buildTimerRunningNotification(context: Context, timeLeft: Long): Notification {
    val res = context.resources
    val title: String = if (TimerService.sTaskType == TaskType.WORK_SESSION) {
      res.getString(R.string.notification_work_session_title)
    } else {
      res.getString(R.string.notification_break_session_title)
    }

    // The truncated minute count plus one rounds up for display: 90000 ms gives 1 whole minute,
    // shown as 2, and 59999 ms gives 0, shown as 1.
    val wholeMinutesLeft = timeLeft / 60 / 1000
    val timeLeftMins = wholeMinutesLeft.toInt() + 1
    // The count is passed twice: once to pick the plural form and once as the format argument.
    val description = res.getQuantityString(R.plurals.notification_time_left, timeLeftMins, timeLeftMins)

    val channelId = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) createNotificationChannel(context) else ""
    val mBuilder = NotificationCompat.Builder(context, channelId)
    // Ongoing and not auto-cancelled, so the user cannot swipe it away while the timer runs.
    mBuilder.setAutoCancel(false)
        .setOngoing(true)
        .setContentTitle(title)
        .setContentText(description)
        .setPriority(NotificationCompat.PRIORITY_HIGH)
        .setSmallIcon(R.mipmap.ic_launcher_round)

    val intent = Intent(context, TimerActivity::class.java)
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
    val resultPendingIntent = PendingIntent.getActivity(context, 0, intent, 0)
    mBuilder.setContentIntent(resultPendingIntent)
    return mBuilder.build()
  }

  @RequiresApi(Build.VERSION_CODES.O)
  private fun createNotificationChannel(context: Context): String {
    // Creating a channel whose id already exists does not add a second one, so calling this before
    // every build is harmless.
    val channel = NotificationChannel(MAIN_CHANNEL,
        MAIN_CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW)
    channel.lightColor = Color.BLUE
    channel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
    // Disable sound for channel, since the app has custom notification sounds
    channel.setSound(null, null)
    val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    manager.createNotificationChannel(channel)
    return MAIN_CHANNEL
  }
}
