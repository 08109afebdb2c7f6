/*
 * Keeps the app theme in process-wide state. onActivityCreateSetTheme reads the theme preference
 * only once, caches it in currentTheme and applies the matching style. updateTheme compares the
 * preference with the cache and recreates the activity when they differ. themeChanged is set on
 * every such change and is never cleared here.
 */
package com.symevo.android.symplproductivity.utils

import android.app.Activity
import android.preference.PreferenceManager

import com.symevo.android.symplproductivity.R

object ThemeManager {

    const val LIGHT = 0
    const val DARK = 1
    const val BLACK = 2

    /**
     * -1 means the preference has not been read yet; the first onActivityCreateSetTheme call
     * replaces it.
     */
    var currentTheme = -1

    var themeChanged = false

    fun onActivityCreateSetTheme(activity: Activity) {
        if (currentTheme == -1) {
            val prefs = PreferenceManager.getDefaultSharedPreferences(activity)
            val prefKey = activity.resources.getString(R.string.pref_key_list_theme)
            val prefTheme = prefs.getString(prefKey, "light")

            currentTheme = when (prefTheme) {
                "light" -> LIGHT
                "dark" -> DARK
                "black" -> BLACK
                else -> throw RuntimeException("No other themes have been configured")
            }
        }

        when (currentTheme) {
            LIGHT -> activity.setTheme(R.style.AppThemeLight)
            DARK -> activity.setTheme(R.style.AppThemeDark)
            BLACK -> activity.setTheme(R.style.AppThemeBlack)
        }
    }

    fun updateTheme(activity: Activity) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(activity)
        val prefKey = activity.resources.getString(R.string.pref_key_list_theme)
        val newTheme = prefs.getString(prefKey, "light")
        when (newTheme) {
            "light" -> {
                if (currentTheme != LIGHT) changeTheme(activity, LIGHT)
            }
            "dark" -> {
                if (currentTheme != DARK) changeTheme(activity, DARK)
            }
            "black" -> {
                if (currentTheme != BLACK) changeTheme(activity, BLACK)
            }
        }
    }

    private fun changeTheme(activity: Activity, newTheme: Int) {
        themeChanged = true
        currentTheme = newTheme
        // currentTheme is updated before recreate, so a later onActivityCreateSetTheme call
        // applies the new style without reading preferences again.
        activity.recreate()
    }
}
