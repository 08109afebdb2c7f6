/*
 * Clicks through the timer screen's navigation drawer in the free app and checks what each row
 * starts. Setup resets the app and builds a TimerActivity. rows() measures and lays out the
 * drawer's RecyclerView by hand, so its child rows exist and can be searched by their text. Clicks
 * idle the main looper, and started() consumes the next started intent for inspection.
 */
package com.symevo.android.symplproductivity

import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.mikepenz.aboutlibraries.ui.LibsActivity
import com.symevo.android.symplproductivity.timer.TimerService
import com.symevo.android.symplproductivity.ui.activities.SettingsActivity
import com.symevo.android.symplproductivity.ui.activities.StatisticsActivity
import com.symevo.android.symplproductivity.ui.activities.TimerActivity
import com.symevo.android.symplproductivity.utils.TaskType
import com.symevo.android.symplproductivity.utils.TimerState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/** The timer screen's drawer, its dialogs, ads and links, in the free app. */
@RunWith(RobolectricTestRunner::class)
class DrawerTest {
    private lateinit var activity: TimerActivity

    /**
     * The store page that the pro prompts are expected to open.
     */
    private val store = "https://play.google.com/store/apps/details?id=com.symevo.android.symplpomodoro.pro"

    @Before
    fun openTimer() {
        resetAppState()
        activity = Robolectric.buildActivity(TimerActivity::class.java).setup().get()
    }

    /**
     * The texts of every TextView under root, as gathered by views.
     */
    private fun texts(root: View) = views(root).filterIsInstance<TextView>().map { it.text.toString() }

    private fun rows(): List<View> {
        val list = activity.findViewById<RecyclerView>(com.mikepenz.materialdrawer.R.id.material_drawer_recycler_view)
        // The RecyclerView only creates child rows once measured and laid out. An exact 800 by
        // 4000 pixel size gives the rows searched for room to be created.
        list.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 800, 4000)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    private fun clickRow(text: String) {
        // Clicks the first row whose texts include the given text, and throws
        // NoSuchElementException when none does.
        rows().first { text in texts(it) }.performClick()
        ShadowLooper.idleMainLooper()
    }

    /**
     * Consumes the next started intent, so each call sees a new one.
     */
    private fun started(): Intent = shadowOf(activity).nextStartedActivity

    @Test
    fun headerShowsTheAppsProfileAndGetProToAddAccountOpensTheStore() {
        // The first row is the account header, showing the app's own profile.
        val header = rows().first()
        assertTrue("Productivity Timer" in texts(header))
        // The account switcher: the header's frame opens the list of profiles.
        views(header).first { it is FrameLayout && it.hasOnClickListeners() }.performClick()
        ShadowLooper.idleMainLooper()
        // The free app's profile list offers Get Pro to add account, which opens the store.
        clickRow("Get Pro to add account")
        assertEquals(store, started().dataString)
    }

    @Test
    fun takeABreakStartsAShortBreakUnlessASessionRuns() {
        clickRow("Take a break")
        // Once the service is served, the timer runs a short break.
        ServiceHost(activity).serve()
        assertEquals(TaskType.SHORT_BREAK, TimerService.sTaskType)
        assertEquals(TimerState.RUNNING, TimerService.sState)

        // A second Take a break while that break runs is refused with a toast.
        clickRow("Take a break")
        assertEquals("Finish the task first", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun statisticsAndSettingsOpenTheirScreens() {
        clickRow("Statistics")
        val statistics = started()
        assertEquals(StatisticsActivity::class.java.name, statistics.component?.className)
        // Each screen is built from the intent that started it, so a launch failure would surface
        // here.
        Robolectric.buildActivity(StatisticsActivity::class.java, statistics).setup()
        clickRow("Settings")
        val settings = started()
        assertEquals(SettingsActivity::class.java.name, settings.component?.className)
        Robolectric.buildActivity(SettingsActivity::class.java, settings).setup()
    }

    @Test
    fun getProOpensTheStoreAndSyncAndVersionSayWhatTheFreeAppIs() {
        clickRow("Get Pro")
        assertEquals(store, started().dataString)

        // The sync row carries the Get Pro note, and clicking it starts nothing.
        val sync = rows().first { "Sync with cloud" in texts(it) }
        assertTrue("Get Pro to create an account" in texts(sync))
        sync.performClick()
        assertNull(shadowOf(activity).nextStartedActivity)

        // The version row reads Version 1.0 and marks the app as Free.
        val version = rows().first { "Version 1.0" in texts(it) }
        assertTrue("Free" in texts(version))
    }

    @Test
    fun watchAdShowsNoAdWhenNoneLoadedAndTheFailureIsLogged() {
        // Idles first so pending ad work runs. With no ad loaded, the click starts nothing and a
        // rewarded_ad_failed_to_load event is logged.
        ShadowLooper.idleMainLooper()
        clickRow("Watch an ad")
        assertNull(shadowOf(activity).nextStartedActivity)
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").any { "rewarded_ad_failed_to_load" in it.msg })
    }

    @Test
    fun contactWritesAnEmailAndOpenSourceShowsTheLibraries() {
        clickRow("Contact")
        val chooser = started()
        // Contact starts a chooser wrapping a mailto intent with the contact address and the
        // feedback subject.
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val email = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("mailto", email.scheme)
        assertEquals("contact@app.example", email.data?.schemeSpecificPart)
        assertEquals("Productivity Timer feedback", email.getStringExtra(Intent.EXTRA_SUBJECT))

        clickRow("Open source libraries")
        val libraries = started()
        // The libraries row opens the about-libraries screen, which is then built from that
        // intent.
        assertEquals(LibsActivity::class.java.name, libraries.component?.className)
        Robolectric.buildActivity(LibsActivity::class.java, libraries).setup()
    }
}
