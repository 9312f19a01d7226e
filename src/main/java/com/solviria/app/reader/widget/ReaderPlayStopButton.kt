/*
 * Shows a play/stop control that switches its background, icon, label and text color. setPlaying
 * stores the flag and calls refreshState, which picks showStopState or showPlayState.
 * onNightModeChanged runs the same refresh so drawables and colors are fetched again. The init
 * block sets only the play background and label, not the icon or text color.
 */
package com.solviria.app.reader.widget

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.solviria.app.reader.R
import androidx.core.content.res.ResourcesCompat

class ReaderPlayStopButton @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : RelativeLayout(context, attrs, defStyleAttr), NightModeListener {

    private var stateImage : ImageView? = null

    private var playOrStopText : TextView? = null

    /**
     * Starts false, matching the play label set in init, and changes only through setPlaying.
     */
    private var playing = false

    init {
        // Attaching the inflated children to this view lets the findViewById calls below find
        // them.
        LayoutInflater.from(context).inflate(R.layout.reader_play_stop_button, this, true)
        setBackgroundResource(R.drawable.reader_drawable_play_bg)
        stateImage = findViewById(R.id.img_state)
        playOrStopText = findViewById(R.id.tv_play_or_stop)
        playOrStopText?.text = context.getString(com.solviria.app.resource.R.string.str_reader_play)
    }

    private fun refreshState() {
        if (playing) {
            showStopState()
        } else {
            showPlayState()
        }
    }

    private fun showStopState() {
        context?.apply {
            background = ResourcesCompat.getDrawable(resources, R.drawable.reader_drawable_stop_bg, null)
            stateImage?.setImageDrawable(ResourcesCompat.getDrawable(resources, R.drawable.reader_stop, null))
            // While playing, the label shows the finish string rather than a stop string.
            playOrStopText?.text = context.getString(com.solviria.app.resource.R.string.str_reader_finish)
            playOrStopText?.setTextColor(ContextCompat.getColor(this, R.color.reader_color_stop_text))
        }
    }

    private fun showPlayState() {
        background = ResourcesCompat.getDrawable(context.resources, R.drawable.reader_drawable_play_bg, null)
        stateImage?.setImageDrawable(ResourcesCompat.getDrawable(context.resources, R.drawable.reader_play, null))
        playOrStopText?.text = context?.getString(com.solviria.app.resource.R.string.str_reader_play)
        playOrStopText?.setTextColor(ContextCompat.getColor(context, R.color.reader_color_play_text))
    }

    fun setPlaying(playing: Boolean) {
        this.playing = playing
        refreshState()
    }

    /**
     * isNight is ignored, and the look for the current playing flag is applied again.
     */
    override fun onNightModeChanged(isNight: Boolean) {
        refreshState()
    }
}
