/*
 * Gives subclasses a context wrapped by LocaleHelper.onAttach and records the persisted locale
 * when the activity starts. Each resume compares that record with the current persisted value and
 * calls recreate() if they differ, so a new language shows when the user returns.
 */
package com.symevo.android.symplproductivity.ui.activities

import android.content.Context
import android.os.Bundle
import android.os.PersistableBundle
import android.support.v7.app.AppCompatActivity

import com.symevo.android.symplproductivity.utils.LocaleHelper

abstract class BaseAppCompatActivity : AppCompatActivity() {

  private lateinit var mInitialLocale: String

  override fun onCreate(savedInstanceState: Bundle?, persistentState: PersistableBundle?) {
    super.onCreate(savedInstanceState, persistentState)

    mInitialLocale = LocaleHelper.getPersistedLocale(this)
  }

  // If language is changed from settings,
  // every base activity must recreate so the change is applied
  override fun onResume() {
    super.onResume()

    // The two-argument onCreate above runs only for activities with a persistable mode, so
    // otherwise the locale is first recorded here.
    if (!this::mInitialLocale.isInitialized) {
      mInitialLocale = LocaleHelper.getPersistedLocale(this)
    }

    if (mInitialLocale != LocaleHelper.getPersistedLocale(this)) {
      recreate()
    }
  }

  override fun attachBaseContext(newBase: Context?) {

    if (newBase != null) {
      super.attachBaseContext(LocaleHelper.onAttach(newBase))
    }
  }
}
