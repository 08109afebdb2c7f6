/*
 * Lists the time ranges that statistics can cover.
 */
package com.symevo.android.symplproductivity.utils

enum class StatisticsPeriod {
    WEEK, MONTH, ALL_TIME
}
