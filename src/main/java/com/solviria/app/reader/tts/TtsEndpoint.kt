/*
 * Holds one speech server address; address joins host and port as host:port.
 */
package com.solviria.app.reader.tts

data class TtsEndpoint(
    val host: String,
    val port: Int,
    val weight: Int = 0,
) {
    val address: String
        get() = "$host:$port"
}
