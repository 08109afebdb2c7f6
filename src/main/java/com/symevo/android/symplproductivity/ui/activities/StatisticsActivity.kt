/*
 * Shows statistics as a line graph over a chosen period and a pie chart for either that period or
 * one calendar day. Choosing a period sets mDisplayPeriod, and generateData turns it into a day
 * count through getNumDaysForThePeriod and passes that to StatisticsViewModel. The observed
 * lineGraphTasks and pieChartTasks are then drawn by LineGraph and PieChart. Picking a calendar
 * date asks for pie data by that day's timestamp, and clicking the calendar title goes back to the
 * period. Renaming a slice's tasks goes through the app's dataManager and then refreshes the pie
 * chart.
 */
package com.symevo.android.symplproductivity.ui.activities

import android.app.AlertDialog
import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.support.v7.widget.Toolbar
import android.view.ContextThemeWrapper
import android.view.View
import android.widget.EditText
import android.widget.PopupMenu
import android.widget.TextView
import android.widget.Toast

import com.symevo.android.symplproductivity.App
import com.symevo.android.symplproductivity.R
import com.symevo.android.symplproductivity.ui.statistics.LineGraph
import com.symevo.android.symplproductivity.ui.statistics.PieChart
import com.symevo.android.symplproductivity.ui.statistics.timestampDayDifference
import com.symevo.android.symplproductivity.ui.viewmodels.SliceDurationAndTaskIds
import com.symevo.android.symplproductivity.ui.viewmodels.StatisticsViewModel
import com.symevo.android.symplproductivity.utils.StatisticsPeriod
import com.symevo.android.symplproductivity.utils.ThemeManager
import com.symevo.android.symplproductivity.utils.getToolbarBackArrowDrawable
import com.prolificinteractive.materialcalendarview.CalendarDay
import com.prolificinteractive.materialcalendarview.MaterialCalendarView

import java.util.Calendar

import org.jetbrains.anko.bundleOf

class StatisticsActivity : BaseAppCompatActivity() {

  /**
   * ViewModelProviders keeps one StatisticsViewModel per activity across configuration changes, so
   * loaded data survives a rotation.
   */
  private val viewModel: StatisticsViewModel by lazy {
    ViewModelProviders.of(this).get(StatisticsViewModel::class.java)
  }

  private val lineGraph: LineGraph by lazy { LineGraph(this) }
  private val pieChart: PieChart by lazy { PieChart(this) }
  /**
   * Lazy so the lookup happens after setContentView; calendarViewSetUp is the first to touch it.
   */
  private val mCalendarView: MaterialCalendarView by lazy {
    findViewById<MaterialCalendarView>(R.id.calendar_view_statistics)
  }

  /**
   * Read by getNumDaysForThePeriod at each call. Only the popup menu changes it.
   */
  private var mDisplayPeriod = StatisticsPeriod.WEEK

  override fun onCreate(savedInstanceState: Bundle?) {
    ThemeManager.onActivityCreateSetTheme(this)
    super.onCreate(savedInstanceState)

    setContentView(R.layout.activity_statistics)

    val toolbar = findViewById<Toolbar>(R.id.toolbar)
    setSupportActionBar(toolbar)

    val actionBar = supportActionBar
    if (actionBar != null) {
      actionBar.title = resources.getString(R.string.menu_statistics)
      actionBar.setHomeAsUpIndicator(getToolbarBackArrowDrawable())
      actionBar.setDisplayHomeAsUpEnabled(true)
    }

    // The observer is tied to this activity's lifecycle. It passes the day count for the period
    // current when data arrives, not when it was requested.
    viewModel.lineGraphTasks.observe(this, Observer { tasks ->

      if (tasks != null) {

        // A failure while building the graph does not close the screen: it shows a toast and logs
        // the stack trace through App.logFirebaseEvent. The pie chart observer has no such guard.
        try {
          lineGraph.make(tasks, getNumDaysForThePeriod(), mDisplayPeriod)
        } catch (e: Exception) {
          Toast.makeText(this, resources.getString(R.string.something_went_wrong), Toast.LENGTH_LONG).show()

          val app = application as App
          val errorMsg = "Error while generating the line graph\n${e.stackTraceToString()}"

          app.logFirebaseEvent("line_graph_exception", bundleOf("error_msg" to errorMsg))
        }
      }
    })

    viewModel.pieChartTasks.observe(this, Observer { slices ->
      if (slices != null) {
        pieChart.make(slices)
      }
    })

    calendarViewSetUp()
    generateData()
  }

  private fun generateData() {
    // For example MONTH sends 30 and WEEK sends 7.
    viewModel.setPeriod(getNumDaysForThePeriod())
  }

  /**
   * The View argument is unused; it is there to fit the calendar's title click listener.
   */
  fun removeCalendarFocus(view: View) {
    mCalendarView.clearSelection()
    viewModel.updatePieChartTasks(getNumDaysForThePeriod())
  }

  /**
   * The platform popup style is applied through a ContextThemeWrapper. Each item updates the
   * period, its label and the data, then returns true to consume the click. Unknown ids return
   * false.
   */
  fun onArrowDownClick(view: View) {

    val wrapper = ContextThemeWrapper(this, android.R.style.Widget_PopupMenu)
    val popupMenu = PopupMenu(wrapper, view)
    val periodTextView = findViewById<TextView>(R.id.text_statistics_period)

    popupMenu.setOnMenuItemClickListener { item ->
      when (item.itemId) {
        R.id.menu_week -> {
          mDisplayPeriod = StatisticsPeriod.WEEK
          periodTextView.text = resources.getString(R.string.menu_week)

          generateData()
          true
        }
        R.id.menu_month -> {
          mDisplayPeriod = StatisticsPeriod.MONTH
          periodTextView.text = resources.getString(R.string.menu_month)

          generateData()
          true
        }
        R.id.menu_all_time -> {
          mDisplayPeriod = StatisticsPeriod.ALL_TIME
          periodTextView.text = resources.getString(R.string.menu_all_time)

          generateData()
          true
        }
        else -> false
      }
    }

    popupMenu.inflate(R.menu.statistics_popup_menu)
    popupMenu.show()
  }

  // Expected to be called when pie chart's currently displayed task's name is changed
  fun taskNameChanged() {
    // Update pieChart data
    if (mCalendarView.selectedDate != null) {
      // A selected day is kept after a rename, so the chart reloads the same view the user was
      // looking at.
      val date = mCalendarView.selectedDate
      val timeInMillis = date.calendar.timeInMillis
      viewModel.updatePieChartTasks(timestamp = timeInMillis)
    } else {
      viewModel.updatePieChartTasks(getNumDaysForThePeriod())
    }
  }

  /**
   * Asks for a new name for the tasks of a pie chart slice, renames them, then shows the chart again.
   */
  fun renameTask(oldName: String, slice: SliceDurationAndTaskIds) {
    // Prefilled with the current name so the user edits it instead of retyping it.
    val nameField = EditText(this)
    nameField.setText(oldName)
    AlertDialog.Builder(this)
      .setTitle(R.string.rename_task)
      .setView(nameField)
      .setPositiveButton(android.R.string.ok) { _, _ ->
        (applicationContext as App).dataManager.updateTaskName(this, slice.taskIds, slice.dates, oldName,
          nameField.text.toString())
        // Reloads the pie chart so the slice shows the new name.
        taskNameChanged()
      }
      .setNegativeButton(android.R.string.cancel, null)
      .show()
  }

  private fun calendarViewSetUp() {
    // Update the pie chart for the selected date
    mCalendarView.setOnDateChangedListener { _, date, _ ->
      val timeInMillis = date.calendar.timeInMillis
      viewModel.updatePieChartTasks(timestamp = timeInMillis)
    }

    // Remove day selected (show the combined chart)
    mCalendarView.setOnTitleClickListener { view ->
      removeCalendarFocus(view)
    }

    // The calendar is limited to today at most, so future days can't be selected.
    val today = Calendar.getInstance()
    val firstEntryDate = (applicationContext as App).dataManager.firstDbRecordDate

    // A first-record date of zero or less means nothing is recorded, and the fixed minimum below
    // is used instead.
    if (firstEntryDate > 0) {
      val startDateCalendar = Calendar.getInstance()
      startDateCalendar.timeInMillis = firstEntryDate

      // Allow dates from the first record up to today
      mCalendarView.state().edit()
        .setMinimumDate(CalendarDay.from(startDateCalendar))
        .setMaximumDate(CalendarDay.from(today.get(Calendar.YEAR),
          today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH)))
        .commit()
    } else {
      // No records yet, allow dates from a fixed minimum date up to today
      mCalendarView.state().edit()
        .setMinimumDate(CalendarDay.from(2018, 2, 6))
        .setMaximumDate(CalendarDay.from(today.get(Calendar.YEAR),
          today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH)))
        .commit()
    }
  }

  // Returns a value which represents the desired period amount
  // With WEEK -> 7 days, MONTH -> 30 days, ALL_TIME -> all tasks recorded
  private fun getNumDaysForThePeriod(): Int {

    // 7 serves as WEEK's result, so the WEEK branch leaves it unchanged.
    var periodInDays = 7 // 1 week

    when (mDisplayPeriod) {

      StatisticsPeriod.WEEK -> periodInDays

      StatisticsPeriod.MONTH -> periodInDays = 30

      StatisticsPeriod.ALL_TIME ->
        {
          val dateFirstrecording = (applicationContext as App).dataManager.firstDbRecordDate
          val today = System.currentTimeMillis()

          // Adding 1 counts both the first and the current day. For example, a difference of 3
          // gives 4, and since 4 is below 7 the method returns 5.
          periodInDays = timestampDayDifference(today, dateFirstrecording) + 1

          // No records or a non-positive period: fall back to a default
          if (periodInDays <= 0 || dateFirstrecording <= 0) {
            // With no records the period is 10 days. That is not below 7, so 10 is returned.
            periodInDays = 10 // Default
          }

          // Periods shorter than a week get one extra day
          if (periodInDays < 7) return periodInDays + 1
        }
    }

    // WEEK gives 7, MONTH gives 30, and ALL_TIME gives its count of 7 or more.
    return periodInDays
  }
}
