/*
 * Pairs each event constant with a value string spelled exactly like its name.
 */
package com.solviria.app.data.model.domain.webimport

enum class WebImportClientEventType(val value: String) {
    SESSION_CREATE("SESSION_CREATE"),
    SESSION_RESUME("SESSION_RESUME"),
    HEARTBEAT("HEARTBEAT"),
    SESSION_CLOSE("SESSION_CLOSE"),
    DOWNLOAD_COMPLETE("DOWNLOAD_COMPLETE"),
}
