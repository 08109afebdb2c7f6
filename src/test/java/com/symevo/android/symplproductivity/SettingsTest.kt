/*
 * Drives the SettingsActivity's PreferenceFragment and checks each change in two places: the
 * shared preferences, and the timer screen that reads them. The h2000dp qualifier gives a tall
 * screen, so the list has rows laid out for the settings the row helper searches. preference()
 * finds a preference by its key string and casts it unchecked to the type the caller names, so a
 * wrong type fails at the caller's use. Theme and language changes recreate screens, so those
 * tests idle the main looper before asserting.
 */
package com.symevo.android.symplproductivity

import android.app.NotificationManager
import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.preference.CheckBoxPreference
import android.preference.EditTextPreference
import android.preference.ListPreference
import android.preference.PreferenceFragment
import android.provider.Settings
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.ListView
import android.widget.SeekBar
import android.widget.TextView
import com.symevo.android.symplproductivity.timer.TimerService
import com.symevo.android.symplproductivity.ui.activities.SettingsActivity
import com.symevo.android.symplproductivity.ui.activities.TimerActivity
import com.symevo.android.symplproductivity.utils.ThemeManager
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import java.util.Locale

/** The settings screen: each setting is stored where the app reads it, and takes effect. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp")
class SettingsTest {
    /**
     * Kept as the controller, so the language test can reach the recreated activity through get().
     */
    private lateinit var controller: ActivityController<SettingsActivity>

    @Before
    fun openSettings() {
        resetAppState()
        controller = Robolectric.buildActivity(SettingsActivity::class.java).setup()
    }

    /**
     * Looked up again on each call, so after a recreation it returns the new fragment.
     */
    private fun fragment() = controller.get().fragmentManager.findFragmentById(R.id.fragment_container) as PreferenceFragment

    private fun <T> preference(id: Int): T = @Suppress("UNCHECKED_CAST") (fragment().findPreference(key(id)) as T)

    /** The row of the setting titled [title]. */
    private fun row(title: String): View {
        // Matches the first laid-out row holding a TextView whose text equals the title exactly.
        val list = controller.get().findViewById<ListView>(android.R.id.list)
        return (0 until list.childCount).map { list.getChildAt(it) }
                .first { row -> views(row).any { it is TextView && it.text == title } }
    }

    @Test
    fun seekBarsStoreTheDurationsThatTheTimerTakes() {
        val activity = controller.get()
        // The toolbar has a navigation icon, and the list divider is one pixel high.
        assertNotNull(activity.findViewById<Toolbar>(R.id.toolbar).navigationIcon)
        assertEquals(1, activity.findViewById<ListView>(android.R.id.list).dividerHeight)

        val session = row("Session")
        assertEquals("25 minutes", session.findViewById<TextView>(R.id.text_seek_bar_preference_label).text)
        // The session label shows progress plus one: the default of 25 minutes, and progress 29
        // shows 30 minutes.
        session.findViewById<SeekBar>(R.id.seek_bar_preference).progress = 29
        assertEquals("30 minutes", session.findViewById<TextView>(R.id.text_seek_bar_preference_label).text)
        val sessions = row("Long break after")
        // Max 9 allows 1 to 10 sessions. Progress 2 shows 3 sessions but stores the raw progress
        // 2.
        assertEquals(9, sessions.findViewById<SeekBar>(R.id.seek_bar_preference).max)
        sessions.findViewById<SeekBar>(R.id.seek_bar_preference).progress = 2
        assertEquals("3 sessions", sessions.findViewById<TextView>(R.id.text_seek_bar_preference_label).text)
        assertEquals(2, prefs().getInt(key(R.string.pref_key_long_break_after), -1))

        // A new timer screen shows 30 minutes. After Start and serving the service, the session
        // lasts 30 * 60_000 ms.
        val timer = Robolectric.buildActivity(TimerActivity::class.java).setup().get()
        assertEquals("30", timer.findViewById<TextView>(R.id.text_minutes).text)
        timer.findViewById<View>(R.id.image_button_start).performClick()
        ServiceHost(timer).serve()
        assertEquals(30 * 60_000L, TimerService.sCurrentSessionDuration)
    }

    @Test
    fun themeShowsAsSummaryRecreatesTheScreenAndReachesTheTimer() {
        // The timer is only paused, so its resume shows whether it picks up a theme chosen while
        // it was in the background.
        val timer = Robolectric.buildActivity(TimerActivity::class.java).setup().pause()
        preference<ListPreference>(R.string.pref_key_list_theme).value = "dark"
        ShadowLooper.idleMainLooper()

        // Choosing dark sets the theme manager to DARK, and the summary shows the entry's label.
        assertEquals(ThemeManager.DARK, ThemeManager.currentTheme)
        assertEquals("Dark", preference<ListPreference>(R.string.pref_key_list_theme).summary)
        // On resume the timer applies the theme: its toolbar takes the dark primary colour, and
        // themeChanged is cleared.
        timer.resume()
        ShadowLooper.idleMainLooper()
        val toolbar = timer.get().findViewById<Toolbar>(R.id.toolbar)
        assertEquals(app.getColor(R.color.darkColorPrimary), (toolbar.background as ColorDrawable).color)
        assertFalse(ThemeManager.themeChanged)
    }

    @Test
    fun languageAppliesItsLocaleAndRecreatesTheScreen() {
        val before = controller.get()
        // The finally block restores the US default locale, so later tests don't inherit the
        // changed one.
        try {
            preference<ListPreference>(R.string.pref_key_list_language).value = "de"
            ShadowLooper.idleMainLooper()
            assertEquals("de", Locale.getDefault().language)
            // A different activity from the controller shows that the screen was recreated.
            assertTrue(controller.get() !== before)
            assertEquals("de", controller.get().resources.configuration.locales[0].language)
        } finally {
            Locale.setDefault(Locale.US)
        }
    }

    @Test
    fun checkboxesAndTheAccountEmailAreStoredUnderTheKeysTheAppReads() {
        // Each of these three checkboxes, once unchecked, stores false. The default of true in
        // getBoolean tells a stored false apart from a missing value.
        for (id in listOf(R.string.pref_key_checkbox_vibrateOnSessionEnd, R.string.pref_key_checkbox_playSoundOnSessionEnd,
                R.string.pref_key_checkbox_keepScreenOn)) {
            preference<CheckBoxPreference>(id).isChecked = false
            assertFalse(prefs().getBoolean(key(id), true))
        }
        // disableWiFi is checked the other way round, with a default of false.
        preference<CheckBoxPreference>(R.string.pref_key_checkbox_disableWiFi).isChecked = true
        assertTrue(prefs().getBoolean(key(R.string.pref_key_checkbox_disableWiFi), false))
        preference<EditTextPreference>(R.string.pref_key_default_account_email).text = "me@mail.example"
        assertEquals("me@mail.example", prefs().getString(key(R.string.pref_key_default_account_email), ""))

        val silence = preference<CheckBoxPreference>(R.string.pref_key_checkbox_disableSoundVibration)
        // Without notification policy access, checking silence opens the access settings and
        // leaves false stored.
        silence.isChecked = true
        assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS, shadowOf(controller.get()).nextStartedActivity.action)
        assertFalse(prefs().getBoolean(key(R.string.pref_key_checkbox_disableSoundVibration), true))

        // Once access is granted, the same check is stored as true.
        shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).setNotificationPolicyAccessGranted(true)
        silence.isChecked = true
        assertTrue(prefs().getBoolean(key(R.string.pref_key_checkbox_disableSoundVibration), false))
    }
}
