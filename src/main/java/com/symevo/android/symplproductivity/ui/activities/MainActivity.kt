package com.symevo.android.symplproductivity.ui.activities

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.support.v7.app.AppCompatActivity

class MainActivity : AppCompatActivity() {

  companion object {
    const val SPLASH_SCREEN_TIMEOUT: Long = 1000;
  }

  private val handler = Handler()

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    // Show a splash screen for x milliseconds and then start the desired activity
    handler.postDelayed({

      val intent = Intent(this, TimerActivity::class.java)
      startActivity(intent)
      // Finishing removes the splash from the back stack, so Back from TimerActivity leaves the
      // app instead of returning here.
      finish()

    }, SPLASH_SCREEN_TIMEOUT)
  }

  // A splash left by Back, or recreated on rotation, opens no timer screen of its own.
  override fun onDestroy() {
    handler.removeCallbacksAndMessages(null)
    super.onDestroy()
  }
}
