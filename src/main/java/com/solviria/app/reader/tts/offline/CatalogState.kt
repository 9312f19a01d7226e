/*
 * Distinguishes a Fresh from a Cached catalog snapshot, with Empty carrying no snapshot.
 */
package com.solviria.app.reader.tts.offline

internal sealed class CatalogState {
    data class Fresh(val snapshot: OfflineCatalogSnapshot) : CatalogState()
    data class Cached(val snapshot: OfflineCatalogSnapshot) : CatalogState()
    object Empty : CatalogState()
}
