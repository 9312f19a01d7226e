/*
 * A FrameLayout toolbar for the reader that inflates a data-bound layout into itself, routes taps
 * on its child views to caller-supplied callbacks through throttleClick, and renders a
 * ReaderTopMenuUiState. setUiState stores the state in the binding, then derives the translation
 * icon, the upload progress indicator, the conversion icon and subtitle, and may pop a conversion
 * tip balloon. onNightModeChanged reapplies colours and icons, reading the last state back from
 * binding.uiState, so its state-dependent icons only reflect data once setUiState has run.
 * setLifecycleOwner must be called before a balloon is built for that balloon to get an owner.
 */
package com.solviria.app.reader.widget

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import androidx.core.content.ContextCompat
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.LifecycleOwner
import com.solviria.app.core.extensions.throttleClick
import app.event.ShowEvent
import app.log.ReaderLogger
import app.model.ReaderBookFileType
import com.solviria.app.reader.R
import com.solviria.app.reader.Reader
import com.solviria.app.reader.page.uistate.ReaderTopMenuUiState
import app.reader.databinding.ShareActionsBinding
import com.skydoves.balloon.ArrowOrientation
import com.skydoves.balloon.ArrowPositionRules
import com.skydoves.balloon.Balloon
import com.skydoves.balloon.BalloonAnimation

class ReaderTopMenu @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr), NightModeListener {
    /**
     * Inflated with attachToRoot true, so the layout's views become children of this FrameLayout
     * during construction, before the init block runs.
     */
    private val binding =
        DataBindingUtil.inflate<ShareActionsBinding>(
            LayoutInflater.from(context),
            R.layout.reader_top_menu,
            this,
            true
        )
    /**
     * Stays null until setLifecycleOwner is called; it is read only when a balloon is built, so
     * setting it later does not affect a balloon already built.
     */
    private var lifecycleOwner: LifecycleOwner? = null
    /**
     * Holds the most recently built tip balloon; each showConvertTip call replaces the reference.
     */
    private var balloon: Balloon? = null

    init {
        // Uses the same colour resource that onNightModeChanged reapplies, so the initial and
        // theme-switched backgrounds come from one place.
        setBackgroundColor(ContextCompat.getColor(context, R.color.reader_color_view_bg))
    }

    /**
     * 切换阅读布局
     */
    fun setOnLayoutClickListener(onClick: () -> Unit) = this@ReaderTopMenu.apply {
        // Returning the menu through apply lets the setters be chained.
        binding?.actionsLayout?.throttleClick {
            onClick()
        }
    }

    /**
     * Unlike the neighbouring setters this one returns Unit, so it cannot be chained.
     */
    fun setOnBackClickListener(onClick: () -> Unit) {
        binding?.closeIcon?.throttleClick {
            onClick()
        }
    }

    /**
     * 播放
     */
    fun setOnPlayClickListener(onClick: () -> Unit) = this@ReaderTopMenu.apply {
        // This log runs once when the listener is registered, not on each tap.
        ReaderLogger.debug("ReaderTopMenu", "onPlayClick")
        binding?.shareIcon?.throttleClick {
            onClick()
        }
    }

    /**
     * 更多
     */
    fun setOnMoreClickListener(onClick: () -> Unit) = this@ReaderTopMenu.apply {
        ReaderLogger.debug("ReaderTopMenu", "onMoreClick")
        binding?.editIcon?.throttleClick {
            onClick()
        }
    }

    /**
     * 设置阅读设置
     */
    fun setOnSettingClickListener(onClick: () -> Unit) = this@ReaderTopMenu.apply {
        ReaderLogger.debug("ReaderTopMenu", "onSettingClick")
        binding?.moreIcon?.throttleClick {
            onClick()
        }
    }

    /**
     * 切换原文和翻译显示，上传进行中时不响应
     */
    fun setOnTranslateClickListener(onClick: () -> Unit) = this@ReaderTopMenu.apply {
        binding?.progressContainer?.throttleClick {
            // The state is read from the binding at tap time, so the latest setUiState decides; a
            // non-null uploadProgress drops the tap, while no state at all gives null and lets the
            // tap through.
            if (binding.uiState?.translationButtonUiState?.uploadProgress == null) {
                onClick()
            }
        }
    }

    fun setOnTitleClickListener(onClick: () -> Unit) = this@ReaderTopMenu.apply {
        binding?.footerLayout?.throttleClick {
            onClick()
        }
    }

    /**
     * 设置气泡使用的 LifecycleOwner
     */
    fun setLifecycleOwner(owner: LifecycleOwner) {
        this.lifecycleOwner = owner
    }

    /**
     * 绑定数据
     */
    fun setUiState(uiState: ReaderTopMenuUiState) {
        // 交给 DataBinding
        binding?.uiState = uiState

        // 翻译上传进度
        val progress: Int? = uiState.translationButtonUiState.uploadProgress

        // 初始化/更新翻译按钮图标
        binding?.refreshIcon?.setImageResource(
            if (uiState.translationButtonUiState.enabled && progress == null) {
                // The on icon needs both enabled and no upload running; for example enabled true
                // with progress 40 gives the off icon.
                R.drawable.ic_reader_translate_on
            } else {
                R.drawable.ic_reader_translate_off
            }
        )

        // 更新进度指示器，无进度时隐藏
        binding?.progressIndicator?.apply {
            // Any non-null value, including 0, shows the indicator; null hides it with GONE so it
            // takes no space.
            visibility = if (progress != null) VISIBLE else GONE
            if (progress != null) setProgressCompat(progress, true)
        }
        // Indicator and track colours are reapplied on every state update as well as on theme
        // changes.
        updateProgressColors()

        ReaderLogger.debug("ReaderTopMenu", "setUiState:$uiState")
        // 更新图标和文本
        resolveConvertIcon(uiState)?.let { binding?.deleteIcon?.setImageResource(it) }
        // Only PDF and TXT originals get a subtitle; any other type clears the text.
        binding?.subtitleView?.text = resolveLayoutLabel(uiState)

        // 需要时显示转换提示
        if (uiState.convertEbookUiState.shouldShowBalloon) {
            // The tip is shown on every setUiState call while shouldShowBalloon stays true and an
            // original type is present.
            uiState.convertEbookUiState.originalType?.let { showConvertTip(it) }
        }
    }

    private fun updateProgressColors() {
        binding?.progressIndicator?.apply {
            setIndicatorColor(ContextCompat.getColor(context, R.color.reader_translation_upload_progress))
            setTrackColor(ContextCompat.getColor(context, R.color.reader_translation_upload_progress_track))
        }
    }

    private fun showConvertTip(originalType: ReaderBookFileType) {
        // Without a toolbarLayout the method returns before logging analytics, so no show event is
        // recorded for a tip that never appears.
        val tipView = binding?.toolbarLayout ?: return
        // One analytics event is emitted per tip shown, before the balloon is built.
        Reader.emitAnalytics(ShowEvent("Reader_Show_ConvTip"))
        // 显示 balloon
        balloon = buildConvertBalloon(originalType)
        // The balloon is anchored below toolbarLayout, matching the top-facing arrow set in the
        // builder.
        balloon?.showAlignBottom(tipView)
    }

    /** 构建"格式转换"气泡 */
    private fun buildConvertBalloon(originalType: ReaderBookFileType): Balloon {
        // Only PDF and TXT have a message; other types produce a balloon with empty text.
        val text = when (originalType) {
            ReaderBookFileType.Pdf -> context.getString(com.solviria.app.resource.R.string.str_pdf_convert_balloon_text)
            ReaderBookFileType.Txt -> context.getString(com.solviria.app.resource.R.string.str_txt_convert_balloon_text)
            else -> ""
        }
        // The arrow points up and is centred on the anchor (position 0.5); a tap on the balloon or
        // outside it dismisses it, and the lifecycle owner lets the Balloon library dismiss it
        // with that owner's lifecycle.
        return Balloon.Builder(context)
            .setArrowSizeResource(com.solviria.app.core.R.dimen.dp_10)
            .setArrowOrientation(ArrowOrientation.TOP)
            .setArrowPositionRules(ArrowPositionRules.ALIGN_ANCHOR)
            .setArrowPosition(0.5f)
            .setTextSizeResource(com.solviria.app.core.R.dimen.sp_14)
            .setTextColorResource(com.solviria.app.core.R.color.core_color_white)
            .setBackgroundColorResource(com.solviria.app.core.R.color.core_color_black_80)
            .setPaddingResource(com.solviria.app.core.R.dimen.dp_10)
            .setMarginRightResource(com.solviria.app.core.R.dimen.dp_35)
            .setBalloonAnimation(BalloonAnimation.ELASTIC)
            .setDismissWhenClicked(true)
            .setTextGravity(Gravity.START)
            .setDismissWhenTouchOutside(true)
            .setLifecycleOwner(lifecycleOwner)
            .setText(text)
            .build()
    }

    /**
     * 按原始格式和当前态给出切换图标（原文 / 转换 两态切换）。
     */
    private fun resolveConvertIcon(uiState: ReaderTopMenuUiState?): Int? {
        // The null guard serves onNightModeChanged, which passes binding.uiState before any state
        // may have been set.
        if (uiState == null) return null
        val type = uiState.convertEbookUiState.originalType
        // For example PDF with isUseEpub true gives ic_convert_2_pdf and false gives
        // ic_convert_2_epub; null for other types makes callers leave the current icon unchanged.
        return when {
            type == ReaderBookFileType.Pdf -> {
                if (uiState.convertEbookUiState.isUseEpub) {
                    R.drawable.ic_convert_2_pdf
                } else {
                    R.drawable.ic_convert_2_epub
                }
            }
            type == ReaderBookFileType.Txt -> {
                if (uiState.convertEbookUiState.isUseEpub) {
                    R.drawable.ic_orig_layout
                } else {
                    R.drawable.ic_ai_layout
                }
            }

            else -> null
        }
    }

    /** PDF / TXT 原始格式下，按当前态给出副标题文字。 */
    private fun resolveLayoutLabel(uiState: ReaderTopMenuUiState): CharSequence {
        // Follows the same PDF/TXT and isUseEpub branches as resolveConvertIcon, so icon and
        // subtitle stay paired.
        return when {
            uiState.convertEbookUiState.originalType == ReaderBookFileType.Pdf -> {
                if (uiState.convertEbookUiState.isUseEpub) {
                    context.getText(com.solviria.app.resource.R.string.str_reader_view_pdf)
                } else {
                    context.getText(com.solviria.app.resource.R.string.str_reader_view_ebook)
                }
            }

            uiState.convertEbookUiState.originalType == ReaderBookFileType.Txt -> {
                if (uiState.convertEbookUiState.isUseEpub) {
                    context.getText(com.solviria.app.resource.R.string.str_reader_origin_layout)
                } else {
                    context.getText(com.solviria.app.resource.R.string.str_reader_ai_layout)
                }
            }

            else -> ""
        }
    }

    /** 对外暴露的阅读设置引导锚点。 */
    internal fun getReadingSettingsGuideAnchor(): View? = binding?.moreIcon

    override fun onNightModeChanged(isNight: Boolean) {
        setBackgroundColor(ContextCompat.getColor(context, R.color.reader_color_view_bg))
        // The local copy gives a non-null binding for the rest of the method.
        val binding = binding ?: return
        binding.closeIcon.setImageResource(R.drawable.reader_drawable_back)
        binding.shareIcon.setImageResource(R.drawable.ic_category)
        // Same on/off rule as setUiState, but null-safe: with no state yet, enabled is not true
        // and the off icon is used.
        binding.refreshIcon.setImageResource(
            if (binding.uiState?.translationButtonUiState?.enabled == true &&
                binding.uiState?.translationButtonUiState?.uploadProgress == null
            ) {
                R.drawable.ic_reader_translate_on
            } else {
                R.drawable.ic_reader_translate_off
            }
        )
        binding.moreIcon.setImageResource(R.drawable.ic_setting)
        binding.editIcon.setImageResource(R.drawable.ic_more)
        updateProgressColors()
        binding.subtitleView.setTextColor(ContextCompat.getColor(context, R.color.reader_color_text_1))
        // The conversion icon is re-resolved only when a state exists and the type is PDF or TXT.
        resolveConvertIcon(binding.uiState)?.let {
            binding.deleteIcon.setImageResource(it)
        }
        binding.copyIcon.setImageResource(R.drawable.ic_reader_original_web)
        binding.hintView.setTextColor(ContextCompat.getColor(context, R.color.reader_color_text_1))
    }
}
