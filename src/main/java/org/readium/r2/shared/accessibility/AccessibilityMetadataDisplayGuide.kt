/*
 * Groups the enum value sets for accessibility metadata: hazards and ways of reading. Most sets
 * include a value for when no metadata exists.
 */
package org.readium.r2.shared.accessibility

/**
 * A display guide for accessibility metadata
 */
object AccessibilityMetadataDisplayGuide {
    object Hazards {
        enum class Hazard {
            YES, NO, UNKNOWN, NO_METADATA
        }
    }

    object WaysOfReading {
        enum class NonvisualReading {
            READABLE, NOT_FULLY, UNREADABLE, NO_METADATA
        }

        enum class PrerecordedAudio {
            SYNCHRONIZED, AUDIO_ONLY, AUDIO_COMPLEMENTARY, NO_METADATA
        }

        enum class VisualAdjustments {
            /**
             * Unlike the sibling sets, this one has no NO_METADATA value, so UNKNOWN is its only
             * fallback.
             */
            MODIFIABLE, UNMODIFIABLE, UNKNOWN
        }
    }
}
