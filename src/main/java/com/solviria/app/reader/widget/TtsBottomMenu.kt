/*
 * Bottom player bar of the reader: it inflates a data-bound layout into this FrameLayout and
 * exposes chainable setters that wire its buttons, seek bar and labels to caller callbacks.
 * Playback state from setPlaying and the flag from setAvailable are stored together;
 * updatePlaybackUi redraws the play icon from the stored state, but only while the menu is
 * available. Skip clicks raise clickPending so that the programmatic seek bar change they cause is
 * still forwarded to the SeekListener. setReadingMode switches between a listen layout (play frame
 * and elapsed/remaining times) and a read layout (the two text buttons).
 */
package com.solviria.app.reader.widget

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.SeekBar
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.findViewTreeLifecycleOwner
import androidx.lifecycle.lifecycleScope
import app.reader.databinding.TtsPlayerBinding
import com.blankj.utilcode.util.ToastUtils
import com.solviria.app.core.R
import com.solviria.app.core.cbas.AnalyticsUtil
import com.solviria.app.core.extensions.formatDuration
import com.solviria.app.core.extensions.throttleClick
import com.solviria.app.core.utils.GlideImageLoader
import com.solviria.app.reader.Reader
import com.solviria.app.reader.data.model.ui.VoiceItem
import com.solviria.app.reader.page.bean.ReadingMode
import com.solviria.app.reader.tts.TtsPlaybackProgressManager.TtsPlaybackProgressData
import com.solviria.app.reader.utils.LocaleCoverHelper
import com.solviria.app.reader.widget.voice.VoiceAvatar
import com.solviria.app.reader.widget.voice.VoiceAvatarImage
import com.solviria.mid.commonbiz.reddot.RedDotManager
import androidx.core.content.res.ResourcesCompat
import app.event.ClickEvent
import app.image.source.ImageResource
import kotlinx.coroutines.launch
import app.log.ReaderLogger
import app.playback.state.PlaybackState
import java.util.Locale
import com.solviria.app.reader.R as ReaderR
import com.solviria.app.resource.R as ResourceR

class TtsBottomMenu @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    FrameLayout(
        context, attrs, defStyleAttr
    ), NightModeListener {
    // Marks a progress change triggered by the skip buttons rather than by dragging the seek bar.
    private var clickPending: Boolean = false
    /**
     * Stays null if DataBindingUtil.bind returns null; every access goes through ?. so the view
     * then does nothing.
     */
    private var binding: TtsPlayerBinding? = null
    /**
     * Also gates clearing the offline TTS red dot in the voice click handler, and is pushed into
     * the binding's loading variable.
     */
    private var offlineTtsAvailable: Boolean = false
    /**
     * Last state received through setPlaying; kept while the menu is unavailable so the icon can
     * be restored when it becomes available again.
     */
    private var ttsState: PlaybackState? = null
    /**
     * While false, voice clicks show a toast instead of reaching the listener, and setPlaying and
     * onNightModeChanged keep the disabled play icon.
     */
    private var available: Boolean = true

    init {
        // Inflated without attaching so the binding can be created on the root before it is added
        // as this view's child.
        val root = LayoutInflater.from(context).inflate(ReaderR.layout.tts_bottom_menu, this, false)
        this.binding = DataBindingUtil.bind(root)
        this.binding?.setLoading(offlineTtsAvailable)
        addView(root)
    }

    /**
     * Callbacks for the progress bar; onSeekProgress gets forceShowToast = true when the change
     * came from a skip click rather than a drag.
     */
    interface SeekListener {
        fun onSeekStop(progress: Int)

        fun onSeekStart(progress: Int)

        fun onSeekProgress(progress: Int, forceShowToast: Boolean, fromUser: Boolean)
    }

    /**
     * Sets the seek bar's maximum; returns this so setters can be chained.
     */
    fun setMaxPageSize(maxPageSize: Int): TtsBottomMenu {
        ReaderLogger.debug("TtsBottomMenu", "setMaxPageSize: $maxPageSize")
        binding?.progressBar?.max = maxPageSize
        return this
    }

    /**
     * LISTEN shows the play frame and the elapsed/remaining labels; READ hides the play frame and
     * shows progressText and durationView instead.
     */
    fun setReadingMode(currentReadingMode: ReadingMode) {
        val showPlayDuration: Boolean = when (currentReadingMode) {
            ReadingMode.LISTEN -> true
            ReadingMode.READ -> false
        }

        setTtsPlayerMenuVisible(showPlayDuration)
        updateDurationVisibility(showPlayDuration)
    }

    fun setPlaybackProgress(progressData: TtsPlaybackProgressData) {
        binding?.apply {
            titleView.text = progressData.playedMillis.formatDuration()
            // Remaining time is prefixed with a minus sign, so the label reads as a countdown.
            timeView.text = "-" + progressData.remainingMillis.formatDuration()
        }
    }

    /**
     * Falls back to this view when the binding could not be created.
     */
    fun getBindingRooView(): View {
        return binding?.root ?: this
    }

    fun getBottomDialogAnchorView(): View {
        return binding?.playFrame ?: this
    }

    internal fun getPlaybackSettingsGuideAnchor(): View? {
        return binding?.bufferFrame
    }

    internal fun getVoiceGuideAnchor(): View? {
        return binding?.avatarView
    }

    /**
     * The icon shows the action a tap will take: Playing shows the pause icon, while Paused,
     * Stopped, Completed or no state yet all show the play icon; Loading shows the spinner.
     */
    private fun updatePlaybackUi() {
        ReaderLogger.debug("TtsBottomMenu", "ttsState:$ttsState")
        when (ttsState) {
            is PlaybackState.Loading -> {
                showLoadingState()
            }

            is PlaybackState.Playing -> {
                showPausedState()
            }

            is PlaybackState.Paused -> {
                showPlayingState()
            }

            is PlaybackState.Stopped, is PlaybackState.Completed, null -> {
                showPlayingState()
            }
        }

    }

    private fun setPlaceholderAvatar(avatar: VoiceAvatar) {
        avatar.setDrawableResource(R.drawable.core_ic_default_placeholder)
    }

    /**
     * Starts the loading animation; the play and paused states stop it and hide the loading view
     * again.
     */
    private fun showLoadingState() {
        val playDrawable = ResourcesCompat.getDrawable(context.resources, ReaderR.drawable.ic_tts_loading, null)
        binding?.playIcon?.setImageDrawable(playDrawable)
        binding?.loadingView?.visibility = VISIBLE
        binding?.loadingView?.startAnimation()
        binding?.playIcon?.contentDescription = this.resources.getString(ResourceR.string.str_loading)
    }

    private fun showPlayingState() {
        val playDrawable = ResourcesCompat.getDrawable(context.resources, ReaderR.drawable.ic_playing, null)
        binding?.playIcon?.setImageDrawable(playDrawable)
        binding?.loadingView?.stopAnimation()
        binding?.loadingView?.visibility = GONE
        binding?.playIcon?.contentDescription = this.resources.getString(ResourceR.string.str_reader_play)
    }

    private fun showPausedState() {
        val pauseDrawable = ResourcesCompat.getDrawable(context.resources, ReaderR.drawable.ic_pause, null)
        binding?.playIcon?.setImageDrawable(pauseDrawable)
        binding?.loadingView?.stopAnimation()
        binding?.loadingView?.visibility = GONE
        binding?.playIcon?.contentDescription = this@TtsBottomMenu.resources.getString(ReaderR.string.str_a11y_pause)
    }

    /**
     * The two pairs are always opposite: exactly one of progressText/durationView and
     * titleView/timeView is visible.
     */
    private fun updateDurationVisibility(showPlayDuration: Boolean) {
        binding?.apply {
            progressText.visibility = if (!showPlayDuration) VISIBLE else GONE
            titleView.visibility = if (showPlayDuration) VISIBLE else GONE
            durationView.visibility = if (!showPlayDuration) VISIBLE else GONE
            timeView.visibility = if (showPlayDuration) VISIBLE else GONE
        }
    }

    private fun setTtsPlayerMenuVisible(visible: Boolean) {
        binding?.playFrame?.visibility = if (visible) VISIBLE else GONE
    }

    /**
     * Bound to durationView; clickPending is set before the action so the progress change the
     * action causes is forwarded as a forced update.
     */
    fun setOnPreviousClickAction(action: (View) -> Unit): TtsBottomMenu {
        binding?.durationView?.throttleClick { view ->
            if (view != null) {
                clickPending = true
                action(view)
            }
        }
        return this
    }

    /**
     * The action receives true when the current state is Playing, i.e. when the tap should pause;
     * taps while Loading are ignored.
     */
    fun setOnPlayPauseAction(action: (Boolean) -> Unit): TtsBottomMenu {
        binding?.playIcon?.throttleClick {
            val current = ttsState
            if (current is PlaybackState.Loading) return@throttleClick
            action(current is PlaybackState.Playing)
        }
        return this
    }

    /**
     * Bound to progressText; sets clickPending like setOnPreviousClickAction.
     */
    fun setOnSkipClickAction(action: (View) -> Unit): TtsBottomMenu {
        binding?.progressText?.throttleClick { view ->
            if (view != null) {
                clickPending = true
                action(view)
            }
        }
        return this
    }

    /**
     * Progress changes are forwarded only when dragged by the user or after a skip click; other
     * programmatic updates, such as setSeekBarProgress during playback, are not echoed back.
     */
    fun setOnProgressListener(onProgress: SeekListener): TtsBottomMenu {
        binding?.progressBar?.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                if (fromUser || clickPending) {
                    onProgress.onSeekProgress(progress, clickPending, fromUser)
                    // Cleared after one forwarded change so later programmatic updates are
                    // filtered again.
                    clickPending = false
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
                if (seekBar != null) {
                    onProgress.onSeekStart(seekBar.progress)
                }
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                // Analytics are sent on every drag end, even when seekBar is null.
                Reader.emitAnalytics(ClickEvent("Reader_Click_ProgressDrag"))
                AnalyticsUtil.trackSlide("rdify_ainvest_reader_progressBar_progressIndicator")
                if (seekBar != null) {
                    onProgress.onSeekStop(seekBar.progress)
                }
            }
        })
        return this
    }

    /**
     * Bound to leftFrame; the speed red dot is cleared in the view tree's lifecycle scope, and
     * skipped when the view has no lifecycle owner, while analytics and the listener still run.
     */
    fun setOnSpeedClickListener(listener: OnClickListener): TtsBottomMenu {
        binding?.leftFrame?.throttleClick {
            val lifecycleOwner = it?.findViewTreeLifecycleOwner()
            lifecycleOwner?.lifecycleScope?.launch {
                RedDotManager.markClicked("reader/bottom_menu/speed")
            }
            Reader.emitAnalytics(ClickEvent("Listener_Click_Speed"))
            AnalyticsUtil.trackPress("rdify_ainvest_reader_bottomPlayerBar_speedBtn")
            listener.onClick(it)
        }
        return this
    }

    /**
     * Bound to prevIcon; onNightModeChanged gives prevIcon the next drawable.
     */
    fun setOnNextClickListener(listener: OnClickListener): TtsBottomMenu {
        binding?.prevIcon?.throttleClick {
            AnalyticsUtil.trackPress("rdify_ainvest_reader_bottomPlayerBar_forwardBtn")
            listener.onClick(it)
        }
        return this
    }

    /**
     * Bound to nextIcon, which onNightModeChanged draws with the previous drawable.
     */
    fun setOnPreviousClickListener(listener: OnClickListener): TtsBottomMenu {
        binding?.nextIcon?.throttleClick {
            AnalyticsUtil.trackPress("rdify_ainvest_reader_bottomPlayerBar_rewindBtn")
            listener.onClick(it)
        }
        return this
    }

    /**
     * Bound to rightFrame, which setAvailable does not disable, so availability is checked here
     * instead.
     */
    fun setOnVoiceClickListener(listener: OnClickListener): TtsBottomMenu {
        binding?.rightFrame?.throttleClick {
            Reader.emitAnalytics(ClickEvent("Listener_Click_Choose"))
            Reader.emitAnalytics(ClickEvent("Reader_Click_Voice"))
            AnalyticsUtil.trackPress("rdify_ainvest_reader_bottomPlayerBar_choosevoice")
            val lifecycleOwner = it?.findViewTreeLifecycleOwner()
            // The offline TTS red dot is cleared only when offline TTS is available and a
            // lifecycle owner exists to run the coroutine.
            if (this.offlineTtsAvailable && lifecycleOwner != null) {
                lifecycleOwner.lifecycleScope.launch {
                    RedDotManager.markClicked("reader/bottom_menu/offline_tts_entry")
                }
            }
            val current: View? = it
            if (this.available) {
                listener.onClick(current)
            } else {
                ToastUtils.showShort(ResourceR.string.str_no_tts_available)
            }
        }
        return this
    }

    /**
     * LocalVoiceItem is handled inside the BaseVoiceItem branch; other base items load their
     * remote avatar through Glide; LangLabelItem leaves the avatar unchanged.
     */
    fun setAndroidTtsVoice(voice: VoiceItem) {
        when (voice) {
            is VoiceItem.BaseVoiceItem -> {
                val avatar = binding?.avatarView ?: return
                val localVoice = voice as? VoiceItem.LocalVoiceItem
                if (localVoice != null) {
                    val localeCoverHelper = LocaleCoverHelper.Companion
                    val coverRes = localeCoverHelper.resolveCoverRes(context, localVoice.locale)
                    // Uses the default placeholder when the locale's resolved cover resource does
                    // not exist.
                    val resId = if (localeCoverHelper.hasDrawable(context, coverRes)) {
                        coverRes
                    } else {
                        R.drawable.core_ic_default_placeholder
                    }
                    avatar.setDrawableResource(resId)
                } else {
                    val imageView = avatar.getAvatarView()
                    // A null remote URL is turned into an empty path; if loading fails, the
                    // failure callback puts back the placeholder.
                    val imageSource = ImageResource.DrawablePath(voice.remoteAvatarUrl ?: "")
                    val placeHolder = ImageResource.ColorSource(R.drawable.core_ic_default_placeholder)
                    GlideImageLoader.loadImage(context, imageSource, imageView, placeHolder, onLoadFailed = {
                        // 加载失败时设置默认图片
                        setPlaceholderAvatar(avatar)
                    })
                }
            }
            is VoiceItem.LangLabelItem -> Unit
        }
    }

    /**
     * Disabling only disables leftFrame and coverFrame and swaps in the disabled avatar and play
     * icons; re-enabling redraws the play icon from the stored ttsState, but the avatar keeps the
     * disabled drawable until a voice avatar setter runs again.
     */
    fun setAvailable(available: Boolean) {
        this.available = available
        binding?.leftFrame?.isEnabled = available
        binding?.coverFrame?.isEnabled = available
        if (!available) {
            binding?.avatarView?.setDrawableResource(ReaderR.drawable.ic_voice_disable)
            binding?.playIcon?.setImageResource(ReaderR.drawable.ic_play_stop_disable)
        } else {
            updatePlaybackUi()
        }
    }

    fun setAvatarResource(@DrawableRes resId: Int) {
        binding?.avatarView?.setDrawableResource(resId)
    }

    /**
     * Either a single drawable or a composite of several images, depending on the VoiceAvatarImage
     * subtype.
     */
    fun setMultiRolePlanAvatar(avatar: VoiceAvatarImage) {
        val avatarView = binding?.avatarView ?: return
        when (avatar) {
            is VoiceAvatarImage.DrawableImage -> {
                avatarView.setDrawableResource(avatar.drawableRes)
            }

            is VoiceAvatarImage.CompositeImages -> {
                avatarView.setCompositeImages(avatar.images)
            }
        }
    }

    /**
     * Feeds the same flag into the binding's loading variable, which init first set from the
     * default false.
     */
    fun setOfflineTtsAvailable(available: Boolean) {
        offlineTtsAvailable = available
        binding?.setLoading(available)
    }

    /**
     * The state is always stored; the UI is only redrawn while available, otherwise
     * setAvailable(true) applies it later.
     */
    fun setPlaying(ttsState: PlaybackState) {
        this.ttsState = ttsState
        if (available) {
            updatePlaybackUi()
        }
    }

    fun setSeekBarProgress(progress: Int) {
        // Negative values are clamped to 0, for example -5 gives 0; the SeekBar itself clamps
        // values above its max.
        binding?.progressBar?.progress = progress.coerceAtLeast(0)
    }

    fun setSpeed(speedRate: Double?) {
        // Locale.US keeps the decimal point a dot; null gives "1.0", and 1.75 gives "1.8".
        val speed = String.format(Locale.US, "%.1f", (speedRate ?: 1.0))
        binding?.statusText?.text = this.resources.getString(ResourceR.string.str_speed_x, speed)
        binding?.leftFrame?.contentDescription =
            this.resources.getString(ReaderR.string.str_a11y_reading_speed_value, speed)
    }

    /**
     * Colors and drawables are resolved again from resources so they match the new night mode; the
     * play icon follows the same availability rule as setPlaying.
     */
    override fun onNightModeChanged(isNight: Boolean) {
        if (available) {
            updatePlaybackUi()
        } else {
            binding?.playIcon?.setImageResource(ReaderR.drawable.ic_play_stop_disable)
        }
        binding?.root?.setBackgroundColor(ContextCompat.getColor(context, ReaderR.color.reader_color_view_bg))
        binding?.progressText
            ?.setTextColor(ContextCompat.getColor(context, ReaderR.color.reader_color_prev_next_text_color))
        binding?.durationView
            ?.setTextColor(ContextCompat.getColor(context, ReaderR.color.reader_color_prev_next_text_color))
        binding?.titleView
            ?.setTextColor(ContextCompat.getColor(context, ReaderR.color.reader_color_playback_duration_text_color))
        binding?.timeView
            ?.setTextColor(ContextCompat.getColor(context, ReaderR.color.reader_color_playback_duration_text_color))
        // The progress drawable is replaced, not just tinted, so any state held by the old
        // drawable is lost.
        binding?.progressBar?.progressDrawable =
            ContextCompat.getDrawable(context, ReaderR.drawable.reader_page_seek_progress)
        binding?.sizeText?.setTextColor(ContextCompat.getColor(context, ReaderR.color.reader_color_view_text))
        binding?.speedIcon?.setImageResource(ReaderR.drawable.ic_reader_playback_settings)
        binding?.bufferFrame?.setBackgroundResource(ReaderR.drawable.bg_reader_playback_settings)
        binding?.statusText?.setTextColor(
            ContextCompat.getColor(context, ReaderR.color.reader_playback_settings_foreground)
        )
        // nextIcon gets the previous drawable and prevIcon the next one, matching the listeners
        // bound in setOnPreviousClickListener and setOnNextClickListener.
        binding?.nextIcon
            ?.setImageDrawable(ResourcesCompat.getDrawable(this@TtsBottomMenu.resources, ReaderR.drawable.ic_tts_previous, null))
        binding?.prevIcon
            ?.setImageDrawable(ResourcesCompat.getDrawable(this@TtsBottomMenu.resources, ReaderR.drawable.ic_tts_next, null))
        binding?.dividerView?.setBackgroundColor(ContextCompat.getColor(context, ReaderR.color.reader_color_dialog_divider))
    }

    companion object
}
