/*
 * Theme helpers for BaseAppCompatActivity: three functions read colour attributes from the
 * activity's current theme, and one returns the toolbar up arrow tinted white. The functions work
 * independently and share no state.
 */
package com.symevo.android.symplproductivity.utils

import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.support.v4.content.ContextCompat
import android.util.TypedValue

import com.symevo.android.symplproductivity.R
import com.symevo.android.symplproductivity.ui.activities.BaseAppCompatActivity

fun BaseAppCompatActivity.getPrimaryTextColor(): Int {
    val tv = TypedValue()
    theme.resolveAttribute(android.R.attr.textColorPrimary, tv, true)
    // The resolved tv.data is passed as the resource to read textColorPrimary from, and the
    // TypedArray has to be recycled once the colour is read.
    val array = obtainStyledAttributes(tv.data, intArrayOf(android.R.attr.textColorPrimary))
    // Opaque white is returned when no colour is found.
    val color = array.getColor(0, Color.WHITE)
    array.recycle()
    return color
}

fun BaseAppCompatActivity.getLineAttributeColor(): Int {
    val tv = TypedValue()
    theme.resolveAttribute(R.attr.statLineColor, tv, true)
    val array = obtainStyledAttributes(tv.data, intArrayOf(R.attr.statLineColor))
    val color = array.getColor(0, Color.WHITE)
    array.recycle()
    return color
}

fun BaseAppCompatActivity.getAttributeColor(id: Int): Int {
    val tv = TypedValue()
    theme.resolveAttribute(id, tv, true)
    // Returns the raw resolved data with no fallback colour, unlike the two functions above, and
    // ignores whether resolveAttribute succeeded.
    return tv.data
}

fun BaseAppCompatActivity.getToolbarBackArrowDrawable(): Drawable {
    val upArrow = ContextCompat.getDrawable(this, R.drawable.abc_ic_ab_back_material) ?: throw RuntimeException("Android up arrow drawable returns null")
    // SRC_ATOP paints white only where the arrow is opaque, so the arrow keeps its shape.
    upArrow.setColorFilter(ContextCompat.getColor(this, R.color.white), PorterDuff.Mode.SRC_ATOP)
    return upArrow
}
