/*
 * Lists timer states; LocaleHelper checks TimerService.sState against RUNNING.
 */
package com.symevo.android.symplproductivity.utils

enum class TimerState {
    RUNNING, PAUSED, NOT_RUNNING, FINISHED
}
