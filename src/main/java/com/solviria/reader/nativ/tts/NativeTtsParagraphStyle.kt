/*
 * The four paragraph-marking styles the TTS code can select from.
 */
package com.solviria.reader.nativ.tts

enum class NativeTtsParagraphStyle {
  NONE,
  BACKGROUND,
  SOLID_UNDERLINE,
  DASHED_UNDERLINE
}
