/*
 * Robolectric tests that put tasks in the database, open StatisticsActivity and check the charts,
 * legend and calendar it draws from them. Each test resets the shared app state and then calls
 * open. open inserts the tasks on DataManager's data thread, restarts the data manager, builds the
 * activity and settles. settle drains the data thread and then the main looper, so results that
 * the data thread sends back are drawn before any assertion. The period menu, calendar days and
 * the rename dialog are driven through Robolectric shadows and by walking the view tree.
 */
package com.symevo.android.symplproductivity

import android.app.AlertDialog
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.prolificinteractive.materialcalendarview.CalendarDay
import com.prolificinteractive.materialcalendarview.MaterialCalendarView
import com.symevo.android.symplproductivity.data.entities.Task
import com.symevo.android.symplproductivity.ui.activities.StatisticsActivity
import lecho.lib.hellocharts.model.SelectedValue
import lecho.lib.hellocharts.view.LineChartView
import lecho.lib.hellocharts.view.PieChartView
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowPopupMenu
import java.util.Calendar

/** The statistics screen, on the tasks that the timer recorded. */
@RunWith(RobolectricTestRunner::class)
class StatisticsTest {
    private lateinit var activity: StatisticsActivity

    /**
     * One day in milliseconds, 86,400,000. The L suffix keeps offsets such as 40 * day
     * (3,456,000,000) in Long range, which Int could not hold.
     */
    private val day = 24 * 60 * 60 * 1000L
    /**
     * Read once for each test instance, so every task date in a test is an offset from the same
     * moment.
     */
    private val now = System.currentTimeMillis()

    @Before
    fun reset() = resetAppState()

    /** Records the tasks, starts the app's data again as a later launch would, and opens the screen. */
    private fun open(vararg tasks: Task) {
        // onDataThread waits for the inserts, so they are stored before onApplicationStart queues
        // its own work behind them.
        onDataThread { tasks.forEach { app.dataManager.db.taskDao().insert(it) } }
        app.dataManager.onApplicationStart()
        activity = Robolectric.buildActivity(StatisticsActivity::class.java).setup().get()
        settle()
    }

    private fun settle() {
        // The empty block returns only after everything queued before it on the data thread has
        // run. The main looper is idled afterwards so that the callbacks that work posted are also
        // handled.
        onDataThread { }
        ShadowLooper.idleMainLooper()
    }

    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()

    private fun pie() = activity.findViewById<PieChartView>(R.id.pie_chart_statistics).pieChartData

    private fun legend(): List<String> {
        val list = activity.findViewById<LinearLayout>(R.id.layout_statistics_bullet_list)
        // Each legend row is a ViewGroup: child 0 is the coloured bullet and child 1 is the label
        // TextView.
        return (0 until list.childCount).map { ((list.getChildAt(it) as ViewGroup).getChildAt(1) as TextView).text.toString() }
    }

    @Test
    fun lineGraphShowsMinutesADayWithTotalAndAverageForEachPeriod() {
        open(Task(name = "a", length = 30 * 60_000, date = now - 1000),
                Task(name = "b", length = 60 * 60_000, date = now - 2 * day),
                Task(name = "c", length = 10 * 60_000, date = now - 20 * day))
        val points = activity.findViewById<LineChartView>(R.id.line_chart_statistics).lineChartData.lines[0].values
        // Seven points for the default week, oldest first. Task a (30 min, today) is the last
        // point and b (60 min, two days ago) is index 4. c is 20 days back, outside the week. The
        // total is 90 min; 90 / 7 ≈ 12.9 is shown as 12 minutes.
        assertEquals(listOf(0f, 0f, 0f, 0f, 60f, 0f, 30f), points.map { it.y })
        assertEquals("1h 30m", text(R.id.text_last_days_total_label))
        assertEquals("0h 12m", text(R.id.text_last_days_avg_label))

        activity.onArrowDownClick(activity.findViewById(R.id.text_statistics_period))
        // The popup's item is not a view that can be clicked, so its listener is called with the
        // Month item directly.
        val menu = ShadowPopupMenu.getLatestPopupMenu()
        shadowOf(menu).onMenuItemClickListener.onMenuItemClick(menu.menu.findItem(R.id.menu_month))
        settle()
        assertEquals("Month", text(R.id.text_statistics_period))
        assertEquals(30, activity.findViewById<LineChartView>(R.id.line_chart_statistics).lineChartData.lines[0].values.size)
        // The month reaches task c too: 30 + 60 + 10 = 100 min, and 100 / 30 ≈ 3.3 is shown as 3
        // minutes.
        assertEquals("1h 40m", text(R.id.text_last_days_total_label))
        assertEquals("0h 3m", text(R.id.text_last_days_avg_label))
    }

    /**
     * At xhdpi the density is 2, so a size in pixels scaled a second time would show in the size
     * checks; at density 1 it would not.
     */
    @Test
    @Config(qualifiers = "xhdpi")
    fun pieChartMergesNamesBySliceAndShowsTheSelectedTimeInTheirOwnTextSizes() {
        open(Task(name = "Read", length = 30 * 60_000, date = now - 3000),
                Task(name = "read ", length = 15 * 60_000, date = now - 2000),
                Task(name = "", length = 10 * 60_000, date = now - 1000))
        // "Read" and "read " fall in one slice of 30 + 15 = 45 min. The blank name gets its own 10
        // min slice, which the legend labels "Task".
        assertEquals(listOf(45f, 10f), pie().values.map { it.value })
        assertEquals(listOf("Read", "Task"), legend())
        val firstRow = activity.findViewById<LinearLayout>(R.id.layout_statistics_bullet_list).getChildAt(0) as ViewGroup
        // The bullet's background is tinted with its slice's colour.
        assertEquals(PorterDuffColorFilter(pie().values[0].color, PorterDuff.Mode.SRC_ATOP), firstRow.getChildAt(0).background.colorFilter)
        // Sizes in pixels are taken as such, not scaled by the density a second time.
        assertEquals(app.resources.getDimension(R.dimen.bullet_textSize), (firstRow.getChildAt(1) as TextView).textSize)
        assertEquals(18, pie().centerText1FontSize)

        val chart = activity.findViewById<PieChartView>(R.id.pie_chart_statistics)
        // Selecting slice 0 puts that slice's 45 minutes in the centre text.
        chart.selectValue(SelectedValue(0, 0, SelectedValue.SelectedValueType.NONE))
        assertEquals("0h 45m", pie().centerText1)
    }

    @Test
    fun aPeriodWithoutTasksShowsTheEmptyChart() {
        // A task 40 days back lies outside even the 30-day month, so the pie falls back to its
        // empty text and the legend is hidden.
        open(Task(name = "old", length = 30 * 60_000, date = now - 40 * day))
        assertEquals("No tasks", pie().centerText1)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.layout_statistics_bullet_list).visibility)
    }

    @Test
    fun calendarDayShowsThatDaysChartAndItsTitleTheWholePeriod() {
        open(Task(name = "today", length = 30 * 60_000, date = now - 1000),
                Task(name = "earlier", length = 20 * 60_000, date = now - 2 * day))
        val calendar = activity.findViewById<MaterialCalendarView>(R.id.calendar_view_statistics)
        val earlier = CalendarDay.from(Calendar.getInstance().apply { timeInMillis = now - 2 * day })
        // The calendar only allows days from the earliest task's day up to today.
        assertEquals(CalendarDay.today(), calendar.maximumDate)
        assertEquals(earlier, calendar.minimumDate)

        // The calendar's day cells are found by the simple name of their class, and each cell's
        // date is read through its getDate method by reflection.
        val dayView = views(calendar).first {
            it.javaClass.simpleName == "DayView" && it.javaClass.getMethod("getDate").apply { isAccessible = true }.invoke(it) == earlier
        }
        dayView.performClick()
        settle()
        assertEquals(listOf("earlier"), legend())

        // The first plain TextView with a click listener in the calendar is taken as its title.
        // Clicking it brings back the whole period, with both tasks.
        views(calendar).filterIsInstance<TextView>().first { it.hasOnClickListeners() && it.javaClass.simpleName == "TextView" }.performClick()
        settle()
        assertEquals(listOf("today", "earlier"), legend())
    }

    @Test
    fun tappingALegendRowRenamesThatSlicesTasks() {
        open(Task(name = "Read", length = 30 * 60_000, date = now - 3000),
                Task(name = "read", length = 15 * 60_000, date = now - 2000))
        // Clicking a legend row opens a dialog with a single text field for the new name.
        activity.findViewById<LinearLayout>(R.id.layout_statistics_bullet_list).getChildAt(0).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        views(dialog.window!!.decorView).filterIsInstance<EditText>().single().setText("Study")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        settle()

        assertEquals(listOf("Study"), legend())
        // The rename is stored for every task in the slice, not only shown on the row;
        // getTasksAfterAsc(0) returns both tasks.
        assertEquals(listOf("Study", "Study"), onDataThread { app.dataManager.db.taskDao().getTasksAfterAsc(0).map { it.name } })
    }
}
