/*
 * Two voice kinds, each paired with a string label value.
 */
package com.solviria.app.reader.data.cbas.voice

enum class VoiceType(val value: String) {
    PRO("Pro"),
    OFFLINE("Offline")
}
