package com.zenvivo.event_capture_api.event

/** How the CBAS SDK logs (CbasConfig.logType holds the ordinal): not at all, to logcat, or to a file. */
enum class DebugMode {
    OFF,
    ON,
    FILE,
}
