/*
 * Marks malformed offline catalog data; code that catches IllegalArgumentException also catches
 * it.
 */
package com.solviria.app.reader.tts.offline

internal class OfflineCatalogFormatException(
  message: String,
) : IllegalArgumentException(message)
