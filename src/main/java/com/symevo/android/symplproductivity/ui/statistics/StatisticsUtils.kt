package com.symevo.android.symplproductivity.ui.statistics

import java.util.Calendar
import java.util.concurrent.TimeUnit

/**
 * Calendar.getInstance uses the default time zone, so the day boundaries are those of the device's
 * local day.
 */
fun startOfDay(timestamp: Long): Calendar {
    val cal: Calendar = Calendar.getInstance()
    cal.timeInMillis = timestamp
    cal.set(Calendar.HOUR_OF_DAY, 0) // set hour to midnight
    cal.set(Calendar.MINUTE, 0) // set minute in hour
    cal.set(Calendar.SECOND, 0) // set second in minute
    cal.set(Calendar.MILLISECOND, 0) // set millisecond in second
    return cal
}

/**
 * Returns 23:59:59.999, the last millisecond of the same local day.
 */
fun endOfDay(timestamp: Long): Calendar {
    val cal: Calendar = Calendar.getInstance()
    cal.timeInMillis = timestamp
    cal.set(Calendar.HOUR_OF_DAY, 23) // set hour to the last hour of the day
    cal.set(Calendar.MINUTE, 59) // set minute in hour
    cal.set(Calendar.SECOND, 59) // set second in minute
    cal.set(Calendar.MILLISECOND, 999) // set millisecond in second
    return cal
}

/**
 * Returns the absolute number of calendar days between the two timestamps, whichever order they
 * are passed in.
 */
fun timestampDayDifference(day1: Long, day2: Long): Int {
    val d1: Calendar = startOfDay(day1)
    val d2: Calendar = startOfDay(day2)

    // Round to the nearest day, as days around DST changes are 23 or 25 hours long
    if (d1.after(d2)) {
        val diff = d1.timeInMillis - d2.timeInMillis
        // Adding 12 hours before truncating rounds the result. A 23-hour span becomes 35 hours and
        // a 25-hour span becomes 37, and both give 1 day.
        return TimeUnit.MILLISECONDS.toDays(diff + TimeUnit.HOURS.toMillis(12)).toInt()
    }
    val diff = d2.timeInMillis - d1.timeInMillis
    return TimeUnit.MILLISECONDS.toDays(diff + TimeUnit.HOURS.toMillis(12)).toInt()
}

fun getDayNumberFromTimestamp(timestamp: Long): Int {
    val cal: Calendar = Calendar.getInstance()
    cal.timeInMillis = timestamp
    return cal.get(Calendar.DAY_OF_MONTH)
}

fun formatTime(minutes: Int): String {
    // 90 gives "1h 30m". Negative input gives negative parts, so -90 gives "-1h -30m".
    return "${minutes / 60}h ${minutes % 60}m"
}
