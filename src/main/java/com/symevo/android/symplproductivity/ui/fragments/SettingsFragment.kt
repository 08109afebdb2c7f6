/*
 * Shows the app's preference screen from an XML resource and handles edits to three keys while the
 * fragment is in the foreground. onCreate reads the key strings into companion fields before
 * inflating the preferences, because the theme summary update and the change handler both compare
 * against them. A theme change refreshes the summary and reapplies the theme. A language change
 * sets the locale and recreates the activity. Turning on the sound and vibration checkbox first
 * asks for notification policy access.
 */
package com.symevo.android.symplproductivity.ui.fragments

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.os.Bundle
import android.preference.CheckBoxPreference
import android.preference.ListPreference
import android.preference.PreferenceFragment
import android.preference.PreferenceManager
import android.provider.Settings
import com.symevo.android.symplproductivity.R
import com.symevo.android.symplproductivity.utils.LocaleHelper
import com.symevo.android.symplproductivity.utils.ThemeManager

class SettingsFragment : PreferenceFragment(),
        SharedPreferences.OnSharedPreferenceChangeListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The companion keys are lateinit, so reading any of them before the first onCreate
        // throws; code elsewhere can compare keys against them only after this has run.
        PREF_LIST_THEME_KEY = activity.resources.getString(R.string.pref_key_list_theme)
        PREF_LIST_LANGUAGE_KEY = activity.resources.getString(R.string.pref_key_list_language)
        PREF_CHECKBOX_DISABLE_SOUNDS_VIBRATION = activity.resources
                .getString(R.string.pref_key_checkbox_disableSoundVibration)

        addPreferencesFromResource(R.xml.preferences)
        updateThemePreferenceSummary()
    }

    override fun onResume() {
        super.onResume()

        //Register change listener
        PreferenceManager.getDefaultSharedPreferences(activity)
                .registerOnSharedPreferenceChangeListener(this)
    }

    /**
     * Paired with the registration in onResume, so the listener stays attached to the shared
     * preferences only while the fragment is in the foreground.
     */
    override fun onPause() {
        super.onPause()

        //Unregister change listener
        PreferenceManager.getDefaultSharedPreferences(activity)
                .unregisterOnSharedPreferenceChangeListener(this)
    }

    //func from OnSharedPreferenceChangeListener interface
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {

        when {
            //apply a changed theme or locale preference
            key == PREF_LIST_THEME_KEY -> updateThemePreferenceSummary()
            key == PREF_LIST_LANGUAGE_KEY -> {
                sharedPreferences?.let {
                    // A missing language value is passed as an empty string. recreate then
                    // rebuilds the activity, and this fragment with it, after the locale is set.
                    LocaleHelper.setLocale(activity, it.getString(PREF_LIST_LANGUAGE_KEY, ""))
                    activity.recreate()
                }
            }
            key == PREF_CHECKBOX_DISABLE_SOUNDS_VIBRATION -> {
                val checkboxDisableSoundVibration = findPreference(key) as CheckBoxPreference
                // Notification policy access only exists from API 23 (M), so on older devices the
                // checkbox is kept as it was stored.
                if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M &&
                        checkboxDisableSoundVibration.isChecked) {
                    val notificationManager = activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                    if(!notificationManager.isNotificationPolicyAccessGranted) {
                        val intent = Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS)
                        startActivityForResult(intent, 0)
                        // Unchecking writes the preference again and re-enters this handler with
                        // the same key. The box is now unchecked, so no second settings screen
                        // opens, and the user must recheck it after granting access.
                        checkboxDisableSoundVibration.isChecked = false
                    }
                }
            }
        }
    }

    /**
     *  Updates theme preference summary depending on the selected theme.
     *  Updates current theme if necessary
     */

    private fun updateThemePreferenceSummary() {
        val themePreference = findPreference(PREF_LIST_THEME_KEY) as ListPreference
        // The summary shows the visible label of the chosen list entry rather than its stored
        // value.
        themePreference.summary = themePreference.entry
        ThemeManager.updateTheme(activity)
    }

    companion object {
        lateinit var PREF_LIST_THEME_KEY: String
        lateinit var PREF_CHECKBOX_DISABLE_SOUNDS_VIBRATION: String
        lateinit var PREF_LIST_LANGUAGE_KEY: String
    }
}
