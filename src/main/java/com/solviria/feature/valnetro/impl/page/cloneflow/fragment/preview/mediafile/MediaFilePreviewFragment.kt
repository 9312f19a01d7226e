/*
 * Shows the media-file sample preview: a title, a waveform and a play/pause frame, all bound to
 * MediaFilePreviewViewModel. Taps on the frame and on the next button are throttled and passed to
 * the view model. The collected flows repaint the title, the waveform bars, the playback icon, the
 * accessibility label and the waveform progress.
 */
package com.solviria.feature.valnetro.impl.page.cloneflow.fragment.preview.mediafile

import com.solviria.app.core.extensions.collectFlow
import com.solviria.app.core.extensions.throttleClick
import com.solviria.feature.valnetro.impl.BR
import com.solviria.feature.valnetro.impl.R
import com.solviria.feature.valnetro.impl.data.player.PlayerState
import com.solviria.feature.valnetro.impl.page.cloneflow.fragment.BaseValneTroVMFragment
import valnetro.databinding.AbstractPreviewBinding

class MediaFilePreviewFragment :
    BaseValneTroVMFragment<AbstractPreviewBinding, MediaFilePreviewViewModel>(
        R.layout.fragment_media_file_preview
    ) {

    companion object {
        fun newInstance(): MediaFilePreviewFragment = MediaFilePreviewFragment()
    }

    /**
     * Binds the view model to the layout's previewViewModel data-binding variable.
     */
    override fun getBindingVariableId(): Int {
        return BR.previewViewModel
    }

    /**
     * 初始化交互监听
     */
    override fun initListeners() {
        super.initListeners()
        // 点击播放/暂停按钮
        viewBinding.frame.throttleClick {
            viewModel.togglePlayback()
        }

        // 点击下一步按钮
        viewBinding.button.throttleClick {
            viewModel.onNextStepClick()
        }
    }

    /**
     * 初始化数据订阅
     */
    override fun initObservers() {
        super.initObservers()
        collectFlow(viewModel.sampleNameState) { sampleName ->
            viewBinding.titleText.text = sampleName
        }
        // The list is copied to an IntArray on every emission, including the initial 50 zeros.
        collectFlow(viewModel.waveform) { waveform ->
            viewBinding.waveform.setSample(waveform.toIntArray())
        }
        // The label offers pause while Preparing or Playing, which matches the pause icon shown in
        // those states, and offers play otherwise.
        collectFlow(viewModel.playerState) { state ->
            viewBinding.frame.contentDescription = getString(
                if (state == PlayerState.Preparing || state is PlayerState.Playing) {
                    R.string.str_a11y_pause_audio
                } else {
                    R.string.str_a11y_play_audio
                }
            )
            // Only Playing and Paused carry currentPosition, so the waveform progress moves only
            // in those states; Completed and Error keep the last drawn progress and show the play
            // icon.
            when (state) {
                PlayerState.Idle -> viewBinding.iconImage
                    .setImageResource(R.drawable.ic_voice_sample_preview__play)

                PlayerState.Preparing -> viewBinding.iconImage
                    .setImageResource(R.drawable.ic_voice_sample_preview__pause)

                is PlayerState.Playing -> {
                    viewBinding.iconImage
                        .setImageResource(R.drawable.ic_voice_sample_preview__pause)
                    viewBinding.waveform.setProgress(state.currentPosition)
                }

                is PlayerState.Paused -> {
                    viewBinding.iconImage
                        .setImageResource(R.drawable.ic_voice_sample_preview__play)
                    viewBinding.waveform.setProgress(state.currentPosition)
                }

                is PlayerState.Completed -> viewBinding.iconImage
                    .setImageResource(R.drawable.ic_voice_sample_preview__play)

                is PlayerState.Error -> viewBinding.iconImage
                    .setImageResource(R.drawable.ic_voice_sample_preview__play)
            }
        }
        // The player's position flow feeds setMaxProgress on the waveform, separately from the
        // per-state setProgress above.
        collectFlow(viewModel.progress) { progress ->
            viewBinding.waveform.setMaxProgress(progress)
        }
    }
}
