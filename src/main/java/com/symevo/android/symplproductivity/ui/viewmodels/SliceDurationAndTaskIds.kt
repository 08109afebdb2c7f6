/*
 * Holds one pie slice: a summed duration plus each contributing task's id and date.
 */
package com.symevo.android.symplproductivity.ui.viewmodels

data class SliceDurationAndTaskIds(
    var duration: Int = 0,
    val taskIds: MutableList<Int> = mutableListOf(),
    val dates: MutableList<Long> = mutableListOf()
)
