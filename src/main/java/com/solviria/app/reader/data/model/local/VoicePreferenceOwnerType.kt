/*
 * Two owner kinds, whose lowercased names prefix each owner key.
 */
package com.solviria.app.reader.data.model.local

import kotlinx.serialization.Serializable

@Serializable
enum class VoicePreferenceOwnerType {
    MEMBER,
    GUEST,
}
