/*
 * Draws a scrollable line chart of minutes worked per day over the last numDays days and fills in
 * text views with the total and the daily average. make() first buckets the task lengths into
 * per-day seconds with getWorkDurationByDays, oldest day at index 0 and today at the last index.
 * It then builds the points, the date tick labels, the axes and the viewports, and computes the
 * total and average. The average divisor is numDays, or the span since the first stored record for
 * ALL_TIME.
 */
package com.symevo.android.symplproductivity.ui.statistics

import android.annotation.SuppressLint
import android.content.res.Resources
import android.support.v4.content.ContextCompat
import android.widget.TextView
import com.symevo.android.symplproductivity.App
import com.symevo.android.symplproductivity.R
import com.symevo.android.symplproductivity.data.entities.Task
import com.symevo.android.symplproductivity.ui.activities.BaseAppCompatActivity
import com.symevo.android.symplproductivity.utils.StatisticsPeriod
import com.symevo.android.symplproductivity.utils.getLineAttributeColor
import com.symevo.android.symplproductivity.utils.getPrimaryTextColor
import lecho.lib.hellocharts.model.Axis
import lecho.lib.hellocharts.model.AxisValue
import lecho.lib.hellocharts.model.Line
import lecho.lib.hellocharts.model.LineChartData
import lecho.lib.hellocharts.model.PointValue
import lecho.lib.hellocharts.model.Viewport
import lecho.lib.hellocharts.view.LineChartView
import org.jetbrains.anko.bundleOf
import java.util.ArrayList
import java.util.Calendar
import kotlin.math.roundToInt

class LineGraph(private val activity: BaseAppCompatActivity) {
    private val resources: Resources = activity.resources

    // UI
    private val mLastDaysTotal: TextView by lazy { activity.findViewById<TextView>(R.id.text_last_days_total) }
    private val mLastDaysTotalLabel: TextView by lazy { activity.findViewById<TextView>(R.id.text_last_days_total_label) }
    private val mLastDaysAverage: TextView by lazy { activity.findViewById<TextView>(R.id.text_last_days_avg) }
    private val mLastDaysAverageLabel: TextView by lazy { activity.findViewById<TextView>(R.id.text_last_days_avg_label) }

    fun make(tasks: List<Task>, numDays: Int, displayPeriod: StatisticsPeriod) {
        val xTickLabels = ArrayList<AxisValue>()
        val yPoints = ArrayList<PointValue>()

        val workDurationAllDays = getWorkDurationByDays(numDays, tasks)
        val cal = Calendar.getInstance()
        // Rewinds to the oldest day so each pass's label matches index i; with numDays=7 the
        // labels run from six days ago to today.
        cal.add(Calendar.DAY_OF_MONTH, -numDays + 1)
        for (i in 0 until numDays) {
            // Truncates to whole minutes for the plotted point, so 119 s plots as 1.
            val durationMinutes = (workDurationAllDays[i] / 60f).toInt()

            yPoints.add(PointValue(i.toFloat(), durationMinutes.toFloat()).setLabel(formatTime(durationMinutes)))

            xTickLabels.add(AxisValue(i.toFloat()).setLabel(getXAxisDateLabel(cal.timeInMillis)))
            cal.add(Calendar.DAY_OF_MONTH, 1)
        }

        // Create the line.
        val line = Line(yPoints).apply {
            setColor(activity.getLineAttributeColor())
            // Value labels appear only for a tapped point, which works together with
            // isValueSelectionEnabled below.
            setHasLabelsOnlyForSelected(true)
        }

        val lines = ArrayList<Line>()
        lines.add(line)

        val labelColor = ContextCompat.getColor(activity, R.color.white)
        val textColor = activity.getPrimaryTextColor()

        val data = LineChartData(lines).apply {

            axisXBottom = Axis(xTickLabels).apply {
                setHasLines(true)
                setLineColor(labelColor)
                setTextColor(textColor)
            }

            axisYLeft = Axis().apply {
                setHasLines(true)
                setMaxLabelChars(3)
                setLineColor(labelColor)
                setTextColor(textColor)
            }
        }

        // Chart Data generated, now work with the View
        val chart = activity.findViewById<LineChartView>(R.id.line_chart_statistics)
        chart.lineChartData = data
        chart.isValueSelectionEnabled = true
        chart.isZoomEnabled = false

        // Starts below zero so that even an all-zero period sets maxMinutes to 0.
        var maxMinutes = -1
        var totalWorkSeconds = 0

        for (i in 0 until numDays) {
            val roundedMinutes = (workDurationAllDays[i] / 60f).roundToInt()
            if (maxMinutes < roundedMinutes)
                maxMinutes = roundedMinutes
            totalWorkSeconds += workDurationAllDays[i]
        }

        val totalRoundedWorkMinutes = (totalWorkSeconds / 60f).roundToInt()

        var days: Int
        if (displayPeriod === StatisticsPeriod.ALL_TIME) {
            val app = activity.applicationContext as App
            val firstDbRecordTimeMillis = app.dataManager.firstDbRecordDate

            // Adding 1 counts today itself. A first record three days ago gives 4.
            days = timestampDayDifference(System.currentTimeMillis(), firstDbRecordTimeMillis) + 1
            // Clamping to 1 keeps the later division by days from dividing by zero when no record
            // exists (-1) or the difference is negative.
            if (days < 1 || firstDbRecordTimeMillis == -1L)
                days = 1 // if no workSessions

        } else {
            days = numDays
        }

        setTotalAndAverageWorkTimes(days, totalRoundedWorkMinutes)

        val yAxisMaxValue: Int

        // Gives the Y axis a minimum height: with no work the top is 60, and a 7-minute peak still
        // shows a 0–15 scale.
        if (maxMinutes == 0)
            yAxisMaxValue = 60
        else if (maxMinutes < 15)
            yAxisMaxValue = 15
        else yAxisMaxValue = maxMinutes

        val visibleDays = when (displayPeriod) {
            StatisticsPeriod.WEEK -> 6
            else -> 9
        }
        chart.maximumViewport = Viewport(0f, yAxisMaxValue.toFloat(), numDays - 1f, 0f)
        // Shows the last visibleDays+1 days ending at today. For example, numDays=30 outside WEEK
        // spans x=20..30.
        chart.currentViewport = Viewport(numDays - visibleDays - 1f, yAxisMaxValue.toFloat(), numDays.toFloat(), 0f)

        // When a period longer than a week is selected, the user will be able to scroll
        chart.setOnTouchListener { view, motionEvent ->
            if (displayPeriod !== StatisticsPeriod.WEEK) {
                // Keeps the parent from intercepting horizontal drags so the chart can scroll.
                // Returning false leaves the event to the chart's own handling.
                view.parent.requestDisallowInterceptTouchEvent(true)
            }
            false
        }
    }

    /**
     * Group the data by days and add the values up for each day
     * @return array for all days, each element represents the seconds worked that day
     */
    private fun getWorkDurationByDays(days: Int, tasks: List<Task>): IntArray {
        // Days with no task keep 0 seconds.
        val durationForEachDay = IntArray(days)

        // The array is filled from the last element (today) backwards
        var orderIndex = days - 1
        var todayTimeStamp = System.currentTimeMillis()
        var todayDayNumber = getDayNumberFromTimestamp(todayTimeStamp)
        var workStackDates = System.currentTimeMillis()

        var seconds = 0
        var i = 0
        for (task in tasks) {

            i++ // enhanced for loop doesn't iterate by index

            val taskDayNumber = getDayNumberFromTimestamp(task.date)
            val taskWorkTimeS = task.length / 1000

            // Tasks on the same day accumulate. When the day changes, the finished day's total is
            // written before moving on.
            if (todayDayNumber == taskDayNumber) {
                seconds += taskWorkTimeS
            } else {
                try {
                    // For example, a 3600 s task today and then an 1800 s task yesterday write
                    // 3600 at days-1 here. orderIndex then drops by one, and 1800 lands at days-2
                    // on the final task.
                    durationForEachDay[orderIndex] = seconds
                } catch (e: ArrayIndexOutOfBoundsException) {
                    // Logs the day count and stack trace as an analytics event, then rethrows so
                    // the failure is not hidden.
                    val app = activity.application as App
                    val errorMsgPrint = "ArrayIndexOutOfBounds: " +
                            "numDays=$days\n" +
                            e.stackTraceToString()
                    app.logFirebaseEvent("line_graph_error", bundleOf(
                            "error_msg" to errorMsgPrint))
                    throw e
                }

                // Steps back by the number of calendar days between consecutive task dates, so
                // empty days in between are skipped and stay 0.
                orderIndex -= timestampDayDifference(workStackDates, task.date)
                workStackDates = task.date
                todayDayNumber = taskDayNumber
                seconds = taskWorkTimeS
            }

            // The final group never hits a day change, so it is stored explicitly here; an empty
            // list leaves every slot at 0.
            if (i == tasks.size) {
                // Store in array the last/only task's values
                durationForEachDay[orderIndex] = seconds
            }
        }
        return durationForEachDay
    }

    // UI work

    @SuppressLint("StringFormatMatches")
    private fun setTotalAndAverageWorkTimes(numOfDays: Int, minutes: Int) {
        mLastDaysTotal.text = resources.getString(R.string.last_days_total)
        mLastDaysTotalLabel.text = resources.getString(R.string.plain_string, formatTime(minutes))
        mLastDaysAverage.text = resources.getString(R.string.last_days_avg)
        // Integer division truncates the average, so 125 minutes over 7 days shows 17; numOfDays
        // must be at least 1.
        mLastDaysAverageLabel.text = resources.getString(R.string.plain_string, formatTime(minutes / numOfDays))
    }

    private fun getXAxisDateLabel(timestampMillis: Long): String {
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = timestampMillis
        val dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH)
        // Calendar.MONTH is zero-based, so 5 March becomes "5/3".
        val month = calendar.get(Calendar.MONTH) + 1

        return "$dayOfMonth/$month"
    }
}
