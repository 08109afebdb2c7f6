/*
 * Builds the settings screen. It applies the theme, sets up a toolbar titled from resources with a
 * back arrow, and places a SettingsFragment into fragment_container. Locale tracking and
 * recreation come from BaseAppCompatActivity. On every resume it restyles the divider of the
 * fragment's list.
 */
package com.symevo.android.symplproductivity.ui.activities

import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.widget.Toolbar
import android.widget.ListView

import com.symevo.android.symplproductivity.R
import com.symevo.android.symplproductivity.ui.fragments.SettingsFragment
import com.symevo.android.symplproductivity.utils.ThemeManager
import com.symevo.android.symplproductivity.utils.getToolbarBackArrowDrawable

class SettingsActivity : BaseAppCompatActivity() {

  override fun onCreate(savedInstanceState: Bundle?) {
    // The theme has to be set before super.onCreate and setContentView, or the views already
    // inflated would keep the default theme.
    ThemeManager.onActivityCreateSetTheme(this)
    super.onCreate(savedInstanceState)

    setContentView(R.layout.activity_settings)

    val toolbar = findViewById<Toolbar>(R.id.toolbar)
    toolbar.title = toolbar.resources.getString(R.string.menu_settings)
    setSupportActionBar(toolbar)

    val actionBar = supportActionBar
    if (actionBar != null) {
      actionBar.setHomeAsUpIndicator(getToolbarBackArrowDrawable())
      actionBar.setDisplayHomeAsUpEnabled(true)
    }

    // Display the settings fragment
    fragmentManager.beginTransaction()
      .replace(R.id.fragment_container, SettingsFragment())
      .commit()
  }

  // Set color and height for the divider for the fragment
  override fun onResume() {
    super.onResume()

    // android.R.id.list is not in activity_settings itself: it is the list view inside the
    // fragment placed in fragment_container.
    val listView = findViewById<ListView>(android.R.id.list)
    listView.divider = ColorDrawable(ContextCompat.getColor(this, R.color.material_blue_gray_200))
    // dividerHeight is in pixels, so this draws a divider one pixel thick at any screen density.
    listView.dividerHeight = 1
  }
}
