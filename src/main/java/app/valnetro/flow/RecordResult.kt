package app.valnetro.flow

/**
 * How a recording ended: [isAutoStopRecording] is true when it stopped by itself at the maximum
 * length (the preview then opened without a tap), [languageTag] is the sample text's language.
 */
data class RecordResult(
    val isAutoStopRecording: Boolean,
    val languageTag: String,
)
