/*
 * Checks the prompts the timer screen shows at start once five tasks are stored. The chain runs
 * from the Get Pro dialog to the enjoy question, which leads either to rating or to feedback.
 * Setup stores five tasks, calls onApplicationStart, then waits on the data thread. Each start()
 * resets the recorded dialogs, builds a new TimerActivity, and returns it with the dialog it
 * showed, or null. Preference flags decide which dialog comes up, so the tests set them directly
 * to reach the later steps.
 */
package com.symevo.android.symplproductivity

import android.app.AlertDialog
import android.content.Intent
import com.symevo.android.symplproductivity.data.entities.Task
import com.symevo.android.symplproductivity.ui.activities.TimerActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper

/** The dialogs that the timer screen shows once 5 tasks are recorded. */
@RunWith(RobolectricTestRunner::class)
class DialogsTest {

    @Before
    fun recordFiveTasks() {
        resetAppState()
        // The dates run from 1 to 5, so the five rows differ.
        onDataThread { repeat(5) { app.dataManager.db.taskDao().insert(Task(name = "t", length = 60_000, date = it + 1L)) } }
        app.dataManager.onApplicationStart()
        onDataThread { }
    }

    /** Opens the timer screen, as a later start does, and returns the dialog it shows. */
    private fun start(): Pair<TimerActivity, AlertDialog?> {
        // Resetting first makes the returned dialog come from this start only, not an earlier one.
        ShadowAlertDialog.reset()
        val activity = Robolectric.buildActivity(TimerActivity::class.java).setup().get()
        return activity to ShadowAlertDialog.getLatestAlertDialog()
    }

    private fun AlertDialog.press(which: Int) {
        getButton(which).performClick()
        // Idles so whatever the button posts, such as a follow-up dialog or a started activity,
        // has run.
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun getProOpensTheStoreAsksLaterOrNeverAgain() {
        val (activity, getPro) = start()
        assertEquals("Get Pro", getPro!!.getButton(AlertDialog.BUTTON_POSITIVE).text)
        // The positive button opens the pro app's store page.
        getPro.press(AlertDialog.BUTTON_POSITIVE)
        assertEquals("https://play.google.com/store/apps/details?id=com.example.android.symplpomodoro.pro",
                shadowOf(activity).nextStartedActivity.dataString)

        // Neutral (ask later) lets Get Pro come back on the next start. Negative (never) makes the
        // following start show the enjoy question instead.
        start().second!!.press(AlertDialog.BUTTON_NEUTRAL)
        val (_, again) = start()
        assertEquals("Get Pro", again!!.getButton(AlertDialog.BUTTON_POSITIVE).text)
        again.press(AlertDialog.BUTTON_NEGATIVE)

        val (_, enjoy) = start()
        assertEquals("Yes, it's great", enjoy!!.getButton(AlertDialog.BUTTON_POSITIVE).text)
    }

    @Test
    fun doYouEnjoyLeadsToRateOrToFeedback() {
        // Marks Get Pro as shown, so the first start goes straight to the enjoy question.
        prefs().edit().putBoolean(key(R.string.pref_key_get_pro_dialog_shown), true).apply()
        val (activity, enjoy) = start()
        enjoy!!.press(AlertDialog.BUTTON_POSITIVE)
        // Yes leads to a rate dialog, whose positive button opens the app's page in the Play Store
        // package.
        ShadowAlertDialog.getLatestAlertDialog().press(AlertDialog.BUTTON_POSITIVE)
        val market = shadowOf(activity).nextStartedActivity
        assertEquals("com.android.vending", market.`package`)
        assertEquals("https://play.google.com/store/apps/details?id=com.example.android.symplpomodoro", market.dataString)

        // Once rating is done, a start shows no dialog until the rate flag is cleared.
        assertNull(start().second)
        prefs().edit().putBoolean(key(R.string.pref_key_rate_app_shown), false).apply()
        val (again, enjoyAgain) = start()
        // No leads to a feedback dialog, whose positive button starts a chooser wrapping an email
        // intent.
        enjoyAgain!!.press(AlertDialog.BUTTON_NEGATIVE)
        ShadowAlertDialog.getLatestAlertDialog().press(AlertDialog.BUTTON_POSITIVE)
        val email = shadowOf(again).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("feedback@mail.example", email.data?.schemeSpecificPart)
    }
}
