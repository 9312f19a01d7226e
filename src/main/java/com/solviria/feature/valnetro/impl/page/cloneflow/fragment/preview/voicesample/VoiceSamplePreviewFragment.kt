/*
 * Shows a recorded voice sample so the user can play it back, record it again or move on to the
 * next step. Each button tap goes straight to a view model call, and the fragment holds no
 * playback state of its own. Three view model flows drive the screen: one gives the waveform its
 * sample bars, one sets the waveform's maximum progress, and the player state sets the play or
 * pause icon, its accessibility label and the playback position.
 */
package com.solviria.feature.valnetro.impl.page.cloneflow.fragment.preview.voicesample

import android.view.View
import com.solviria.app.core.extensions.collectFlow
import com.solviria.app.core.extensions.debounceClick
import com.solviria.feature.valnetro.impl.BR
import com.solviria.feature.valnetro.impl.R
import com.solviria.feature.valnetro.impl.data.player.PlayerState
import com.solviria.feature.valnetro.impl.page.cloneflow.fragment.BaseValneTroVMFragment
import valnetro.databinding.VoiceSamplePreviewBinding

class VoiceSamplePreviewFragment :
    BaseValneTroVMFragment<VoiceSamplePreviewBinding, VoiceSamplePreviewViewModel>(
        R.layout.fragment_voice_sample_preview
    ) {
    /**
     * Points the layout's data-binding variable at the view model, so binding expressions in the
     * layout can read from it.
     */
    override fun getBindingVariableId(): Int = BR.viewModel

    override fun initListeners() {
        super.initListeners()

        viewBinding.playPauseLayout.debounceClick {
            playPauseClicked(it)
        }

        viewBinding.reRecordingBtn.debounceClick {
            reRecordClicked(it)
        }

        viewBinding.nextStepBtn.debounceClick {
            nextStepClicked(it)
        }
    }

    override fun initObservers() {
        super.initObservers()

        collectFlow(viewModel.waveform) {
            // The waveform view takes a primitive IntArray, so the collected values are converted
            // on every emission.
            viewBinding.waveform.setSample(it.toIntArray())
        }

        collectFlow(viewModel.playerState) {
            // Preparing counts as playing here because the pause icon is already shown at that
            // point. This keeps the spoken label in line with the icon.
            viewBinding.playPauseLayout.contentDescription = getString(
                when (it) {
                    PlayerState.Preparing,
                    is PlayerState.Playing -> R.string.str_a11y_pause_audio

                    else -> R.string.str_a11y_play_audio
                }
            )

            when (it) {
                PlayerState.Idle -> {
                    viewBinding.playPauseIcon.setImageResource(R.drawable.ic_voice_sample_preview__play)
                }

                PlayerState.Preparing -> {
                    viewBinding.playPauseIcon.setImageResource(R.drawable.ic_voice_sample_preview__pause)
                }

                is PlayerState.Playing -> {
                    viewBinding.playPauseIcon.setImageResource(R.drawable.ic_voice_sample_preview__pause)
                    // Only Playing and Paused carry a position. After Completed or Error, the
                    // waveform keeps whatever progress it last showed.
                    viewBinding.waveform.setProgress(it.currentPosition)
                }

                is PlayerState.Paused -> {
                    viewBinding.playPauseIcon.setImageResource(R.drawable.ic_voice_sample_preview__play)
                    viewBinding.waveform.setProgress(it.currentPosition)
                }

                is PlayerState.Completed -> {
                    viewBinding.playPauseIcon.setImageResource(R.drawable.ic_voice_sample_preview__play)
                }

                is PlayerState.Error -> {
                    viewBinding.playPauseIcon.setImageResource(R.drawable.ic_voice_sample_preview__play)
                }
            }
        }

        // This value is the scale for the positions passed to setProgress. For example, with a
        // maximum of 10000, a position of 2500 shows the waveform a quarter filled.
        collectFlow(viewModel.progress) {
            viewBinding.waveform.setMaxProgress(it)
        }
    }

    private fun playPauseClicked(view: View) {
        viewModel.togglePlayback()
    }

    private fun reRecordClicked(view: View) {
        viewModel.onReRecordClick()
    }

    private fun nextStepClicked(view: View) {
        viewModel.onNextStepClick()
    }

    companion object {
        fun newInstance() = VoiceSamplePreviewFragment()
    }
}
