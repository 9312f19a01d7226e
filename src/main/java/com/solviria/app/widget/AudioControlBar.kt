/*
 * Wraps the audio control bar layout and forwards duration and playback UI state to its data
 * binding.
 */
package com.solviria.app.widget

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import androidx.databinding.DataBindingUtil
import com.solviria.app.R
import app.binding3.AudioControlBarBinding
import app.ui.state.HomeTtsControlUiState
import app.ui.state.HomeTtsDurationUiState

class AudioControlBar @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    private val binding: AudioControlBarBinding
    init {
        // The binding is inflated and attached to this FrameLayout, so the layout becomes its
        // child.
        binding = DataBindingUtil.inflate(LayoutInflater.from(context),R.layout.audio_control_bar,this,true)
        // Marks the bar clickable so touches on it are consumed here and do not reach views
        // beneath.
        isClickable = true
    }

    /**
     * set时间配置
     */
    fun setTtsDurationUiState(ttsDurationUiState: HomeTtsDurationUiState) {
        // 74 为数据绑定变量 id
        binding.setVariable(74, ttsDurationUiState)
    }

    /**
     * set有声书状态
     */
    fun setUiState(uiState: HomeTtsControlUiState?) {
        // 31 为数据绑定变量 id
        binding.setVariable(31, uiState)
    }

}
