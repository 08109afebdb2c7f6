/*
 * Draws a map of task names to durations as a pie chart, with a tappable legend below it on the
 * statistics screen. make resets the colour counter and turns each map entry into a labelled
 * slice. If the map is empty, it shows one placeholder slice and hides the legend. Otherwise it
 * installs the chart data and rebuilds one legend row per slice. Colours come in order from the
 * pieChart integer array until it runs out, then from ChartUtils.pickColor.
 */
package com.symevo.android.symplproductivity.ui.statistics

import android.content.res.Resources
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.symevo.android.symplproductivity.R
import com.symevo.android.symplproductivity.ui.activities.BaseAppCompatActivity
import com.symevo.android.symplproductivity.ui.activities.StatisticsActivity
import com.symevo.android.symplproductivity.ui.viewmodels.SliceDurationAndTaskIds
import com.symevo.android.symplproductivity.utils.getLineAttributeColor
import com.symevo.android.symplproductivity.utils.getPrimaryTextColor
import lecho.lib.hellocharts.listener.PieChartOnValueSelectListener
import lecho.lib.hellocharts.model.PieChartData
import lecho.lib.hellocharts.model.SliceValue
import lecho.lib.hellocharts.util.ChartUtils
import lecho.lib.hellocharts.view.PieChartView
import kotlin.math.roundToInt

/**
 * Views are found by id on the activity, so its statistics layout must already be set; legend row
 * taps cast the activity to StatisticsActivity.
 */
class PieChart(private val activity: BaseAppCompatActivity) {

    /**
     * Counts the palette colours handed out so far and is the next index into the pieChart array.
     */
    private var mNumPieChartElements: Int = 0
    private val resources: Resources = activity.resources
    /**
     * Lazy, so the lookup runs on first use, after the layout exists, and the found view is reused
     * by later builds.
     */
    private val mBulletListLayout: LinearLayout by lazy {
        activity.findViewById<LinearLayout>(R.id.layout_statistics_bullet_list)
    }

    fun make(tasks: Map<String, SliceDurationAndTaskIds>) {
        // Reset on every build so each chart starts again at the first palette colour.
        mNumPieChartElements = 0

        //Produce all the data to be displayed
        val pieChartSliceValues: List<SliceValue> = getPieChartSliceValues(tasks)

        //In case there is no data to display
        if (pieChartSliceValues.isEmpty())
            // An empty map yields no slices, so this is the only path for having nothing to show.
            makeDefault()
        else {
            displayPieChart(pieChartSliceValues)
            // The map is passed along so each row's tap can look up its entry by the slice label.
            populateBulletList(pieChartSliceValues, tasks)
        }
    }

    private fun makeDefault() {
        displayEmptyPieChart()
        //Hide the bullet list
        mBulletListLayout.visibility = View.GONE
    }

    private fun displayPieChart(sliceValues: List<SliceValue>) {

        val pieChartData: PieChartData

        // Labels appear only on the selected slice; the centre text size converts a pixel
        // dimension to sp using scaledDensity.
        pieChartData = PieChartData(sliceValues).setHasLabels(true).setHasLabelsOnlyForSelected(true)
                .setHasCenterCircle(true).setCenterText1FontSize(ChartUtils.px2sp(resources.displayMetrics.scaledDensity, resources.getDimensionPixelSize(R.dimen.pie_chart_textSize)))

        pieChartData.centerText1Color = activity.getPrimaryTextColor()

        val pieChartView: PieChartView = activity.findViewById<PieChartView>(R.id.pie_chart_statistics)

        // Must run before the touch listener below is created, because its init captures the
        // view's current data; swapping the order would make the listener edit stale data.
        pieChartView.pieChartData = pieChartData

        pieChartView.isChartRotationEnabled = false

        //Setting listeners
        pieChartView.onValueTouchListener = PieChartValueTouchListener()

        pieChartView.isValueSelectionEnabled = true

        // Rotates the chart by -90 degrees, animated.
        pieChartView.setChartRotation(-90, true)
    }

    private fun displayEmptyPieChart() {
        val sliceValues: MutableList<SliceValue> = ArrayList()

        // A single slice of value 1 fills the whole ring in the line colour, leaving room for the
        // empty label in the centre.
        sliceValues.add(SliceValue(1f, activity.getLineAttributeColor()))

        val emptyPieChartData: PieChartData = PieChartData(sliceValues)
                .setCenterText1(resources.getString(R.string.pie_chart_empty_label))
                .setCenterText1FontSize(ChartUtils.px2sp(resources.displayMetrics.scaledDensity, resources.getDimensionPixelSize(R.dimen.empty_pie_chart_textSize)))
                .setCenterText1Color(activity.getPrimaryTextColor())
                .setHasCenterCircle(true)

        val pieChartView: PieChartView = activity.findViewById<PieChartView>(R.id.pie_chart_statistics)
        pieChartView.pieChartData = emptyPieChartData
    }

    private fun populateBulletList(sliceValues: List<SliceValue>, tasks: Map<String, SliceDurationAndTaskIds>) {
        // Clears rows from a previous build so repeated make calls don't stack up duplicate
        // legends.
        mBulletListLayout.removeAllViews()
        mBulletListLayout.visibility = View.VISIBLE

        for (slice in sliceValues) {
            val bulletListLinearLayout = LinearLayout(activity)
            bulletListLinearLayout.layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT)
            bulletListLinearLayout.orientation = LinearLayout.HORIZONTAL
            // A tap on a row renames that slice's tasks.
            val name = slice.labelAsChars.joinToString("")
            // The joined label is the map key set by setLabel(name), so getValue finds the entry;
            // map keys also rule out two rows with the same name.
            bulletListLinearLayout.setOnClickListener {
                (activity as StatisticsActivity).renameTask(name, tasks.getValue(name))
            }

            val bullet = Button(activity)
            // 24dp converted to pixels, e.g. density 2.0 gives a 48px square; toInt truncates any
            // fraction.
            val width = (24 * resources.displayMetrics.density)
            val horizontalMargins: Int = resources.getDimension(R.dimen.bullet_circle_margin_start_end).toInt()
            val verticalMargins: Int = resources.getDimension(R.dimen.bullet_circle_margin_top_bottom).toInt()
            val layoutParams = LinearLayout.LayoutParams((width.toInt()), (width.toInt()))
            layoutParams.setMargins(horizontalMargins, verticalMargins, horizontalMargins, verticalMargins)
            bullet.layoutParams = layoutParams

            val bulletDrawable: Drawable = bullet.resources.getDrawable(R.drawable.ic_bullet, activity.theme)
            // Tints the bullet with the slice colour so legend and chart match; SRC_ATOP keeps the
            // drawable's shape.
            bulletDrawable.setColorFilter(slice.color, PorterDuff.Mode.SRC_ATOP)
            bullet.background = bulletDrawable
            // Keeps the button from taking taps, so they reach the row's click listener.
            bullet.isClickable = false

            val bulletLabelTextView = TextView(activity)

            val bulletLabelTextViewParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT)
            bulletLabelTextViewParams.setMargins(0,
                    bulletLabelTextView.resources.getDimension(R.dimen.bullet_label_margin_top_bottom).toInt(),
                    0,
                    bulletLabelTextView.resources.getDimension(R.dimen.bullet_label_margin_top_bottom).toInt())

            bulletLabelTextView.layoutParams = bulletLabelTextViewParams
            // getDimension already returns pixels, so the unit is PX to avoid scaling the size
            // again as sp.
            bulletLabelTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, bulletLabelTextView.resources.getDimension(R.dimen.bullet_textSize))
            bulletLabelTextView.text = slice.labelAsChars.joinToString("")
            bulletLabelTextView.setTextColor(activity.getPrimaryTextColor())

            //Populating layout
            mBulletListLayout.addView(bulletListLinearLayout)
            // Bullet is added before the label, so it sits to the left in the horizontal row.
            bulletListLinearLayout.addView(bullet)
            bulletListLinearLayout.addView(bulletLabelTextView)
        }
    }

    private fun getPieChartSliceValues(tasks: Map<String, SliceDurationAndTaskIds>): List<SliceValue> {
        val sliceValuesList: MutableList<SliceValue> = ArrayList()

        tasks.entries.forEach { (name, sliceDurationAndTaskIds) ->
            val value: Float = sliceDurationAndTaskIds.duration / 60f
            // While fewer colours have been used than the array holds, take the next one. With a
            // five-colour array, the sixth entry onward gets a library-picked colour.
            if (mNumPieChartElements < resources.getIntArray(R.array.pieChart).size) {
                // Slice value is duration divided by 60, e.g. 5400 becomes 90f, which selection
                // shows as "1h 30m".
                val sliceValue = SliceValue(value, getNextColor())
                        .setLabel(name)
                sliceValuesList.add(sliceValue)
            } else {
                val sliceValue = SliceValue(value, ChartUtils.pickColor())
                        .setLabel(name)
                sliceValuesList.add(sliceValue)
            }
        }

        // Returns a read-only copy of the built list.
        return sliceValuesList.toList()
    }

    private fun getNextColor(): Int {
        val pieChartColors = resources.getIntArray(R.array.pieChart)
        // Post-increment returns the current index, then advances it; the caller has already
        // checked it is below the array size.
        return pieChartColors[mNumPieChartElements++]
    }

    private inner class PieChartValueTouchListener : PieChartOnValueSelectListener {

        private var mPieChartView: PieChartView = activity.findViewById<PieChartView>(R.id.pie_chart_statistics)
        private var mPieChartData: PieChartData

        init {
            // Captured once; the listener then changes this same object, which the view renders.
            mPieChartData = mPieChartView.pieChartData
        }

        override fun onValueSelected(arcIndex: Int, sliceValue: SliceValue?) {
            if (sliceValue != null) {
                // Rounds before formatting, e.g. 90.4 becomes 90, which gives "1h 30m".
                val label = formatTime(sliceValue.value.roundToInt())
                mPieChartData.setCenterText1(label)
            }
        }

        override fun onValueDeselected() {
            // An empty string clears the centre text when no slice is selected.
            mPieChartData.setCenterText1("")
        }
    }


}
