/*
 * Names the parsing stages; declaration order sets each constant's ordinal.
 */
package com.solviria.app.reader.tts.multirole

enum class CalveViaParsingStage {
    Uploading,
    Enabling,
    PollingStatus,
    RefreshingPlans
}
