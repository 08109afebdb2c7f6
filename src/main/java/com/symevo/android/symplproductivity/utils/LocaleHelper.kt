/*
 * Applies the stored language preference to a Context. onAttach reads the stored value and passes
 * it to setLocale. setLocale builds a Locale, sets it as the JVM default, flags a running
 * TimerService and returns a context that uses the new configuration. On API 24 and above this is
 * a new configuration context; on older versions the given context's resources are updated in
 * place and that same context is returned.
 */
package com.symevo.android.symplproductivity.utils

import android.annotation.TargetApi
import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.os.Build
import android.preference.PreferenceManager

import com.symevo.android.symplproductivity.R
import com.symevo.android.symplproductivity.timer.TimerService

import java.util.Locale

object LocaleHelper {

    fun onAttach(context: Context): Context {
        return setLocale(context, getPersistedLocale(context), true)
    }

    fun getPersistedLocale(context: Context): String {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        // Falls back to "en" when nothing is stored under the language key.
        return prefs.getString(
                context.resources.getString(R.string.pref_key_list_language),
                "en"
        )
    }

    fun setLocale(context: Context, localeSpec: String, calledOnAttach: Boolean = false): Context {
        // "system" takes the device's first locale from the system resources rather than the app's
        // own, which earlier calls may already have changed.
        val locale: Locale = if (localeSpec == "system") {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) Resources.getSystem().configuration.locales[0] else Resources.getSystem().configuration.locale
        } else {
            Locale(localeSpec)
        }
        Locale.setDefault(locale)

        // Let a running timer service know that the locale has changed
        if (calledOnAttach && TimerService.sState == TimerState.RUNNING) {
            TimerService.sLocaleChanged = true
        }

        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            updateResources(context, locale)
        } else updateResourcesLegacy(context, locale)

    }

    @TargetApi(Build.VERSION_CODES.N)
    private fun updateResources(context: Context, locale: Locale): Context {

        val res = context.resources
        // This configuration belongs to context.resources and is changed in place before a new
        // context is created from it.
        val configuration = res.configuration
        configuration.setLocale(locale)
        configuration.setLayoutDirection(locale)
        return context.createConfigurationContext(configuration)
    }

    private fun updateResourcesLegacy(context: Context, locale: Locale): Context {

        val resources = context.resources
        val configuration = resources.configuration
        configuration.locale = locale
        configuration.setLayoutDirection(locale)

        resources.updateConfiguration(configuration, resources.displayMetrics)

        return context
    }
}
