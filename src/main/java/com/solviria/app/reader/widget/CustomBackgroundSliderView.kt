package com.solviria.app.reader.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.SeekBar
import androidx.appcompat.widget.AppCompatSeekBar

/**
 * Seek bar of the custom background panel (blur, opacity): reports each value while dragging to
 * [onValueChanging] and the final value once the finger lifts to [onValueCommitted].
 */
class CustomBackgroundSliderView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = androidx.appcompat.R.attr.seekBarStyle,
) : AppCompatSeekBar(context, attrs, defStyleAttr) {

    var onValueChanging: ((Int) -> Unit)? = null
    var onValueCommitted: ((Int) -> Unit)? = null

    init {
        setOnSeekBarChangeListener(object : OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                if (fromUser) onValueChanging?.invoke(progress)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                onValueCommitted?.invoke(seekBar.progress)
            }
        })
    }

    /** Moves the thumb without reporting it as a user change. */
    fun setValueSilently(value: Int) {
        progress = value.coerceIn(min, max)
    }
}
