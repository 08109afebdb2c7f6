/*
 * Lists the kinds of timed session: work, short break and long break.
 */
package com.symevo.android.symplproductivity.utils

enum class TaskType {
    WORK_SESSION, SHORT_BREAK, LONG_BREAK
}
