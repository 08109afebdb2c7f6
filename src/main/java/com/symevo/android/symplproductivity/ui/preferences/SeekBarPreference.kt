/*
 * Renders a preference as a seek bar with a pluralised label, storing a zero-based progress while
 * showing that progress plus one. onSetInitialValue reads the label maximum from the XML
 * attributes, and onCreateView turns it into the bar's max, so the initial value must be set
 * before the view is built. The inner listener persists every progress change, from the user or
 * from code, and refreshes the label.
 */
package com.symevo.android.symplproductivity.ui.preferences

import android.content.Context
import android.content.res.TypedArray
import android.preference.Preference
import android.preference.PreferenceManager
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.SeekBar
import android.widget.TextView
import com.symevo.android.symplproductivity.R

class SeekBarPreference(
        context: Context,
        private val attrs: AttributeSet
) : Preference(context, attrs) {

    private lateinit var mLabel: TextView
    private var mSeekBarValue: Int = 0
    private lateinit var mLabelUnit: String
    private var mSeekBarMax: Int = 0
    private lateinit var mSeekBar: SeekBar


    override fun onCreateView(parent: ViewGroup?): View {
        super.onCreateView(parent)

        // the xml that we want to inflate
        layoutResource = R.layout.seekbar_preference
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val seekBarView = inflater.inflate(R.layout.seekbar_preference, parent, false)
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)


        // Get the views as they're gonna be used
        val seekBar = seekBarView.findViewById<SeekBar>(R.id.seek_bar_preference)
        // Progress is set before the listener is attached and before max, so a later clamp by the
        // max change persists nothing. The fallback here applies only when no value is stored.
        seekBar.progress = prefs.getInt(key, DEFAULT_VALUE)
        // Stored values are zero-based: with DEFAULT_MAX of 60, the bar runs from 0 to 59 and the
        // label shows 1 to 60.
        seekBar.max = mSeekBarMax - 1
        seekBar.setOnSeekBarChangeListener(DurationSeekBarListener())

        mSeekBar = seekBar
        mLabel = seekBarView.findViewById<TextView>(R.id.text_seek_bar_preference_label)
        val progress = mSeekBar.progress + 1

        // A max of 9 comes from a label maximum of 10 and selects the sessions plural; every other
        // maximum is labelled as minutes.
        if (mSeekBar.max == 9) {
            mLabel.text = context.resources.getQuantityString(R.plurals.sessions, progress, progress)
        } else {
            mLabel.text = context.resources.getQuantityString(R.plurals.minutes, progress, progress)
        }

        return seekBarView
    }

    override fun onSetInitialValue(restorePersistedValue: Boolean, defaultValue: Any?) {
        if (restorePersistedValue) {
            mSeekBarValue = getPersistedInt(DEFAULT_VALUE)
        } else {
            // Without a persisted value, the XML default, already shifted by onGetDefaultValue,
            // becomes the stored value. It has to be an Int, or the cast throws.
            mSeekBarValue = defaultValue as Int
            this.persistInt(defaultValue)
        }

        val styledAttributes: TypedArray = context.obtainStyledAttributes(
                attrs,
                R.styleable.SeekBarPreference,
                0,
                0
        )

        mLabelUnit = styledAttributes.getString(R.styleable.SeekBarPreference_label)
        mSeekBarMax = styledAttributes.getInteger(R.styleable.SeekBarPreference_textLabelMaxValue, DEFAULT_MAX)

        // The styled attributes are recycled once both values have been read.
        styledAttributes.recycle()
    }
    override fun onGetDefaultValue(a: TypedArray?, index: Int): Int {
        return if (a != null) {
            // Shifts the XML default into zero-based progress: an XML default of 25 is stored as
            // 24 and labelled 25.
            a.getInt(index, DEFAULT_VALUE) - SEEK_BAR_MIN
        } else {
            DEFAULT_VALUE - SEEK_BAR_MIN
        }
    }

    companion object {
        const val SEEK_BAR_MIN = 1
        const val DEFAULT_VALUE = 25
        const val DEFAULT_MAX = 60
    }

    inner class DurationSeekBarListener : SeekBar.OnSeekBarChangeListener {
        override fun onStartTrackingTouch(seekBar: SeekBar?) {

        }

        override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
            // The fromUser flag is ignored, so changes made from code are persisted too.
            this@SeekBarPreference.persistInt(progress)

            if (seekBar != null && seekBar.max == 9) {
                mLabel.text = context.resources.getQuantityString(R.plurals.sessions, progress + 1, progress + 1)
            } else {
                mLabel.text = context.resources.getQuantityString(R.plurals.minutes, progress + 1, progress + 1)
            }
        }

        override fun onStopTrackingTouch(seekBar: SeekBar?) {
        }
    }
}
