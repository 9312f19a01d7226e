package com.solviria.app.reader.tts

/** Sleep-timer mode of read-aloud: off, after a number of minutes, at the end of the chapter, or counting down to [End.end] (epoch ms). */
sealed interface SleepMode {
    data object Off : SleepMode

    data class Minutes(val minutes: Int) : SleepMode

    data object Chapter : SleepMode

    data class End(val end: Long) : SleepMode
}
