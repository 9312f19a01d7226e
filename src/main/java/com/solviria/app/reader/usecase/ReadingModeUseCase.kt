/*
 * Tracks whether a book is in listen or read mode and exposes that mode, TTS readiness and the
 * toggle button's state as StateFlows for a view model. Callers report TTS support through
 * applyParams or updateSupportTts. With support, a coroutine loads the book's saved mode, falling
 * back to the last global mode, then applies it and marks TTS ready. Without support, the mode
 * becomes READ at once. The button state combines support and mode, and its click handler flips
 * the mode through updateReadingMode, which saves every change under the current book URI.
 */
package com.solviria.app.reader.usecase

import com.solviria.app.reader.R
import com.solviria.app.reader.page.ReaderRepository
import com.solviria.app.reader.page.bean.ReadingMode
import com.solviria.app.reader.page.uistate.ReadingModeBtnUiState
import com.solviria.app.reader.preference.ReaderPreference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import app.log.ReaderLogger

/**
 * 阅读模式管理Manager
 * <p>
 * 封装所有与阅读模式切换相关的逻辑。
 * <p>
 * 主要职责：
 * 1. 管理阅读模式状态（朗读/阅读）
 * 2. 处理自动阅读模式的切换逻辑，根据系统TTS服务支持情况自动选择模式
 * 3. 持久化用户阅读模式偏好
 * 4. 提供阅读模式切换按钮的UI状态管理，响应用户交互和状态变化
 */
class ReadingModeUseCase(
    private val viewModelScope: CoroutineScope,
) {

    /**
     * 私有可变状态流，用于存储阅读模式状态
     */
    private val readingModeState: MutableStateFlow<ReadingMode> = MutableStateFlow(ReadingMode.LISTEN)

    /**
     * 公开的只读StateFlow，用于UI层观察阅读模式变化
     */
    val readingmode: StateFlow<ReadingMode> = readingModeState.asStateFlow()

    /**
     * 私有可变状态流，存储TTS就绪状态
     */
    private val ttsReadyMutableState: MutableStateFlow<Boolean> = MutableStateFlow(false)

    /**
     * TTS就绪状态流
     * true: TTS已完成初始化和模式探测，可以安全地切换或显示模式
     * false: TTS正在初始化或模式探测中，暂时禁用模式相关UI
     */
    val ttsReadyState: StateFlow<Boolean> = ttsReadyMutableState.asStateFlow()

    /**
     * 私有可变状态流，存储当前系统TTS服务是否支持
     */
    private val supportTtsState: MutableStateFlow<Boolean> = MutableStateFlow(false)

    /**
     * 只读StateFlow，用于组合阅读模式按钮的UI状态
     */
    private val supportTts: StateFlow<Boolean> = supportTtsState.asStateFlow()

    /**
     * Only supportTts is read from the params, so this behaves exactly like calling
     * updateSupportTts.
     */
    fun applyParams(params: Params) {
        updateSupportTts(params.supportTts)
    }

    fun updateSupportTts(supportTts: Boolean) {
        supportTtsState.value = supportTts
        
        if (supportTts) {
            // 在恢复阅读模式之前，先将TTS准备状态设为false
            ttsReadyMutableState.value = false
            // The saved mode loads asynchronously, so readingmode keeps its previous value (LISTEN
            // at first) until this coroutine applies the stored one.
            viewModelScope.launch {
                val bookUri = getBookUri()
                // A null result means this book has no saved mode yet. The last global mode is
                // then used and written under the book's URI, so later loads find it directly.
                var readingMode = ReaderPreference.getBookReadingMode(bookUri)

                if (readingMode == null) {
                    readingMode = ReaderPreference.getLastReadingMode()
                    // 保存默认的阅读模式
                    ReaderPreference.saveBookReadingMode(bookUri, readingMode)
                }

                // TTS support may have been withdrawn while the saved mode was loading
                if (!supportTtsState.value) return@launch

                // 更新Manager内部状态，为UI按钮准备数据
                updateReadingMode(readingMode, isManual = false)

                // Ready becomes true only after the mode has been applied. If support was
                // withdrawn during loading, the early return skips this, but the later unsupported
                // call has already set ready to true.
                ttsReadyMutableState.value = true
                ReaderLogger.debug(TAG, "阅读模式恢复完成：$readingMode")
            }
        } else {
            // 当没有语音播放权限时，直接设为阅读模式
            readingModeState.value = ReadingMode.READ
            ttsReadyMutableState.value = true // 这种情况下UI准备是立即完成的
        }
    }

    /**
     * 切换阅读模式
     * <p>
     * 此方法更新UseCase内部状态、通知模式变化并持久化设置。
     */
    fun updateReadingMode(
        readingMode: ReadingMode,
        isManual: Boolean,
        onReadingModeChanged: ((ReadingMode)->Unit)? = null
    ) {
        // isManual is only logged. Manual and automatic changes follow the same path.
        ReaderLogger.debug(TAG, "updateReadingMode: readingMode=$readingMode, isManual=$isManual")

        // The state and the callback are updated synchronously, before the save coroutine runs, so
        // observers see the new mode without waiting for persistence.
        readingModeState.value = readingMode
        onReadingModeChanged?.invoke(readingMode)
        // 持久化用户选择
        viewModelScope.launch {
            ReaderPreference.saveBookReadingMode(getBookUri(), readingMode)
        }
    }

    // 全局阅读模式按钮UI状态流
    /**
     * 阅读模式切换按钮的综合UI状态流
     * <p>
     * 组合系统TTS可用性与当前阅读模式，构建按钮所需的UI状态。
     *
     * 状态更新策略：
     * - SharingStarted.WhileSubscribed(5000): 当有订阅者时保持活跃，
     *   无订阅者后5秒停止收集
     * - 初始值使用默认状态，确保组件创建时有有效的初始UI
     */
    val readingModeBtnUiState: StateFlow<ReadingModeBtnUiState> = combine(
        supportTts,
        readingmode
    ) { supportTts: Boolean, readingMode: ReadingMode ->
        // 根据TTS可用性和当前模式构建UI状态
        buildBtnUiState(supportTts, readingMode)
    }.stateIn(
        viewModelScope,
        SharingStarted.WhileSubscribed(5000),
        ReadingModeBtnUiState()
    )

    /**
     * 构建阅读模式切换按钮的UI状态
     * <p>
     * 根据系统TTS可用性和当前阅读模式，构建按钮的UI状态。
     *
     * @param supportTts 当前系统TTS服务是否支持
     * @param bookReadingMode 当前阅读模式
     * @return 包含按钮UI状态的阅读模式按钮UI状态对象
     */
    private fun buildBtnUiState(
        supportTts: Boolean,
        bookReadingMode: ReadingMode
    ): ReadingModeBtnUiState {
        // The button is visible only when TTS is supported. onClick captures the mode of this
        // emission, so a click on a LISTEN state switches to READ and then saves READ.
        return ReadingModeBtnUiState(
            isVisible = supportTts,
            iconResId = getReadingModeIcon(bookReadingMode),
            onClick = { onChangeReadingMode ->
                // 点击时切换到另一种阅读模式
                updateReadingMode(flipReadingMode(bookReadingMode), true, onChangeReadingMode)
            }
        )
    }

    /**
     * 获取图书URI
     *
     */
    private fun getBookUri(): String {
        // When no book URI is cached, an empty string is used, and every book without a URI shares
        // that one preference key.
        return ReaderRepository.cachedBookUri?.toString() ?: ""
    }

    /**
     * 获取指定阅读模式对应的图标资源ID
     * <p>
     * 用于动态更新阅读模式切换按钮的图标，以反映当前的阅读模式状态。
     *
     * @param readingMode 阅读模式
     * @return 图标资源ID
     */
    private fun getReadingModeIcon(readingMode: ReadingMode): Int {
        return when (readingMode) {
            ReadingMode.LISTEN -> R.drawable.ic_reading_mode_read  // 显示"阅读"图标（因为当前是朗读模式，点击后将切换到阅读模式）
            ReadingMode.READ -> R.drawable.ic_reading_mode_listen  // 显示"朗读"图标（因为当前是阅读模式，点击后将切换到朗读模式）
        }
    }

    /**
     * 翻转阅读模式
     */
    private fun flipReadingMode(currentReadingMode: ReadingMode): ReadingMode {
        // With only two modes, flipping always alternates, so calling this twice returns the
        // original mode.
        when (currentReadingMode) {
            ReadingMode.LISTEN -> return ReadingMode.READ
            ReadingMode.READ -> return ReadingMode.LISTEN
        }
    }


    /** 应用到UseCase的参数 */
    data class Params(
        /** 当前系统TTS服务是否支持 */
        val supportTts: Boolean = false
    )

    companion object {
        private const val TAG = "ReadingModeUseCase"
    }
}
