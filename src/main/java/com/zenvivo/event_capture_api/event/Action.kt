package com.zenvivo.event_capture_api.event

/** The user action a CBAS event records; value is what the upload carries, description what the log shows. */
enum class Action(val value: Int, val description: String) {
    CLICK(0, "click"),
    DIS(1, "display"),
    END(2, "end"),
    PRESS(3, "press"),
    SHOW(4, "show"),
    SLIDE(5, "slide"),
    START(6, "start"),
    STAY(7, "stay"),
}
