/*
 * Shows a bar with two actions, go back and play here. Each tap is throttled, recorded as an
 * analytics click and then passed to a callback the caller sets. After every layout pass the view
 * installs a SplitTouchDelegate built over both buttons. The card colour depends on the
 * dayBackground flag, and it is re-applied whenever the caller changes the flag or night mode
 * changes.
 */
package com.solviria.app.reader.widget

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import androidx.core.content.ContextCompat
import com.solviria.app.core.R
import com.solviria.app.core.cbas.AnalyticsUtil
import com.solviria.app.core.extensions.throttleClick
import app.reader.databinding.TtsNavigatorBinding
import app.log.ReaderLogger

class TtsNavigatorView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : FrameLayout(context, attrs, defStyleAttr), NightModeListener {

    /**
     * Inflating with attachToParent true adds the layout's views directly as children of this
     * FrameLayout.
     */
    private val binding = TtsNavigatorBinding.inflate(
        LayoutInflater.from(context),
        this,
        true,
    )

    /**
     * The flag defaults to false. The card keeps its colour from the layout until
     * setUseDayBackground or onNightModeChanged first calls applyCardBackground.
     */
    private var dayBackground: Boolean = false

    /**
     * Both callbacks are nullable; a tap while one is unset is still tracked but does nothing
     * else.
     */
    var onGoBackClick: (() -> Unit)? = null
    var onPlayHereClick: (() -> Unit)? = null

    init {
        setupClicks()
    }

    private fun setupClicks() {
        binding.goBackTv.throttleClick {
            AnalyticsUtil.trackClick("rdify_ainvest_reader_bottomPlayerBar_goBack")
            onGoBackClick?.invoke()
        }
        binding.playHereTv.throttleClick {
            AnalyticsUtil.trackClick("rdify_ainvest_reader_bottomPlayerBar_playHere")
            onPlayHereClick?.invoke()
        }
    }


    override fun onLayout(
        changed: Boolean,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int
    ) {
        super.onLayout(changed, left, top, right, bottom)
        // A new delegate is set on every layout pass, after super has positioned both buttons.
        touchDelegate = SplitTouchDelegate(this, binding.goBackTv, binding.playHereTv)
    }

    override fun onNightModeChanged(isNight: Boolean) {
        // isNight is not read. The colour is looked up again through the context's resources, so
        // the active resource configuration decides the result.
        applyCardBackground()
    }

    fun setUseDayBackground(useDayBackground: Boolean) {
        dayBackground = useDayBackground
        ReaderLogger.debug("TtsNavigatorView", "setUseDayBackground: $useDayBackground")
        applyCardBackground()
    }

    private fun applyCardBackground() {
        // The day flag picks the core 70% black colour. Otherwise the reader's own bottom-bar
        // colour is used.
        val colorRes = if (dayBackground) R.color.core_color_black_70
        else com.solviria.app.reader.R.color.reader_bottom_tts_action_bg
        binding.cardRoot.setCardBackgroundColor(ContextCompat.getColor(context, colorRes))
    }

}
