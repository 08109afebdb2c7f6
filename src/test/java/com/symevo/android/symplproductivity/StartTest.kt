/*
 * Runs the launch path: the splash MainActivity starts TimerActivity and finishes once its
 * SPLASH_SCREEN_TIMEOUT has passed on the main looper. The timer is then built from that very
 * intent. It must show 25:00 with only Start visible. At the configured w400dp-h760dp-xhdpi size,
 * its timer layout must take more than half the window height, with Start lying fully inside.
 */
package com.symevo.android.symplproductivity

import android.view.View
import android.widget.TextView
import com.symevo.android.symplproductivity.ui.activities.MainActivity
import com.symevo.android.symplproductivity.ui.activities.TimerActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** The app's start, as Android runs it: App, the splash, then the timer screen. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h760dp-xhdpi")
class StartTest {

    @Test
    fun splashOpensTheTimerScreen() {
        val splash = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Idles the looper by exactly the splash timeout, so posts delayed up to that time run.
        ShadowLooper.idleMainLooper(MainActivity.SPLASH_SCREEN_TIMEOUT, TimeUnit.MILLISECONDS)
        val started = shadowOf(splash).nextStartedActivity
        assertEquals(TimerActivity::class.java.name, started.component?.className)
        assertTrue(splash.isFinishing)

        val timer = Robolectric.buildActivity(TimerActivity::class.java, started).setup().get()
        ShadowLooper.idleMainLooper()
        // Minutes and seconds come from separate views, joined here with a colon.
        val time = timer.findViewById<TextView>(R.id.text_minutes).text.toString() + ":" +
                timer.findViewById<TextView>(R.id.text_seconds).text
        // Of the five buttons, only the visible ones are kept. Each is named by its content
        // description, or by its text for text buttons.
        val buttons = listOf(R.id.image_button_start, R.id.image_button_pause, R.id.image_button_stop,
                R.id.button_break, R.id.button_continue)
                .map { timer.findViewById<View>(it) }
                .filter { it.visibility == View.VISIBLE }
                .map { it.contentDescription ?: (it as TextView).text }
        // Prints the screen's state to the test output.
        println("Timer screen: $time, buttons shown: ${buttons.joinToString()}")
        assertEquals("25:00", time)
        assertEquals(listOf("Start"), buttons.map { it.toString() })

        // Laid out at a phone's size, the timer takes the room below the toolbar and Start lies inside the window.
        val window = timer.window.decorView
        val start = timer.findViewById<View>(R.id.image_button_start)
        // getLocationInWindow fills x and then y, so index 1 is Start's top edge.
        val startAt = IntArray(2).also { start.getLocationInWindow(it) }
        // The timer layout must be taller than half the window, and Start's bottom edge must not
        // pass the window's height.
        assertTrue(timer.findViewById<View>(R.id.layout_timer).height > window.height / 2)
        assertTrue(startAt[1] > 0 && startAt[1] + start.height <= window.height)
    }
}
