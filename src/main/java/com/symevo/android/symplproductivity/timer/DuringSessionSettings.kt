package com.symevo.android.symplproductivity.timer

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.content.res.Resources
import android.media.AudioManager
import android.net.wifi.WifiManager
import android.preference.PreferenceManager
import com.symevo.android.symplproductivity.App
import com.symevo.android.symplproductivity.R
import org.jetbrains.anko.bundleOf

/**
 * Applies the user's during-session preferences (silent ringer, Wi-Fi off) and records the
 * previous device values so restore() can put them back.
 */
class DuringSessionSettings (private val application: Application) {

    private val preferences: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(application)
    private val resources: Resources = application.resources

    companion object {
        /**
         * Null means update() did not change that setting, so restore() leaves it alone. Kept here,
         * not per instance, because a paused session resumes in a new TimerService.
         */
        private var deviceDefaultRingerMode: Int? = null
        private var deviceDefaultWifiState: Boolean? = null
    }

    fun update() {
        val audioManager = application.getSystemService(Context.AUDIO_SERVICE) as AudioManager

        if ( preferences.getBoolean(resources.getString(R.string.pref_key_checkbox_disableSoundVibration), false) ) {

            try {
                // The current mode is saved before silencing so restore() returns to the user's
                // own mode.
                deviceDefaultRingerMode = audioManager.ringerMode
                audioManager.ringerMode = AudioManager.RINGER_MODE_SILENT
            } catch (e: SecurityException) {
                // Changing the Do Not Disturb state was not allowed, so log it and turn the setting off
                (application as App).logFirebaseEvent("security_exception", bundleOf(Pair("error_msg", "Do not allowed to change Do Not Disturb state")))
                // The preference is turned off so later sessions do not retry a change that was
                // refused.
                preferences.edit().putBoolean(resources.getString(R.string.pref_key_checkbox_disableSoundVibration), false).apply()
            }
        }

        val wifiManager = application.getSystemService(Context.WIFI_SERVICE) as WifiManager

        if ( preferences.getBoolean(resources.getString(R.string.pref_key_checkbox_disableWiFi), false) ) {
            // Saved before disabling so restore() re-enables Wi-Fi only if it was on.
            deviceDefaultWifiState = wifiManager.isWifiEnabled
            wifiManager.isWifiEnabled = false
        }
    }

    fun restore() {
        // Restore to the users default Ringer Mode if it was changed before
        if (deviceDefaultRingerMode != null) {
            val audioManager = application.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            audioManager.ringerMode = deviceDefaultRingerMode!!
            // Cleared so a later restore() without a new update() changes nothing.
            deviceDefaultRingerMode = null
        }

        // Restore to the users default WiFi State if it was changed before
        if (deviceDefaultWifiState != null) {
            val wifiManager = application.getSystemService(Context.WIFI_SERVICE) as WifiManager
            wifiManager.isWifiEnabled = deviceDefaultWifiState!!
            deviceDefaultWifiState = null
        }
    }
}
