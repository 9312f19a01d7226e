package app.reader.clone

/** 复刻音色数量展示状态。 */
data class CloneVoiceCountUiState(
    val show: Boolean = false,
    val countDesc: String = "",
)
