package com.symevo.android.symplproductivity

import android.app.Application
import android.content.SharedPreferences
import android.os.Bundle
import android.preference.PreferenceManager
import com.symevo.android.symplproductivity.data.DataManager
import com.google.firebase.analytics.FirebaseAnalytics
import org.jetbrains.anko.bundleOf

/**
 * Set to true once the application has been created.
 */
var launched = false


/**
 * App class for stuff like accessing from different Activities over and over again.
 *
 * instances:
 *  - DataManager
 *  - FirebaseAnalytics
 *
 * And other stuff...
 *
 */
class App : Application() {

    /**
     * Created on first access, which onCreate() triggers, so the Application context is ready by
     * then.
     */
    val dataManager: DataManager by lazy { DataManager(this) }

    private val mFirebaseAnalytics: FirebaseAnalytics by lazy {
        FirebaseAnalytics.getInstance(this)
    }

    /* TODO Consider delegating this field to the DataManager class in order to reduce the number of delegations */
    val preferences by lazy {
        PreferenceManager.getDefaultSharedPreferences(this)
    }

    /* TODO Consider delegating this field to the DataManager class in order to reduce the number of delegations */
    val isProVersion: Boolean by lazy {
        // Only the pro application ID counts as the pro version. Any other build ID is treated as
        // free.
        BuildConfig.APPLICATION_ID == "com.symevo.android.symplproductivity.pro"
    }

    override fun onCreate() {
        super.onCreate()

        /* Launching */
        launched = true
        logFirebaseEvent("app_open", bundleOf())
        dataManager.onApplicationStart()
    }

    fun logFirebaseEvent(eventName: String, bundle: Bundle) {
        mFirebaseAnalytics.logEvent(eventName, bundle)
    }
}
