package com.solviria.reader.nativ.navigator

import app.translation.NativeTranslationSnapshot

// Sync the snapshot into Fragment-local state, guarded by the layout-config equality check.
private suspend fun NativeNavigatorFragment.syncTranslationSnapshot(incoming: NativeTranslationSnapshot) {
    // The live layout snapshot, when provided, takes priority over the stored one; incoming
    // snapshots with a different layout config are ignored.
    val current = onTranslationLayoutSnapshot?.invoke() ?: translationSnapshot
    if (sameTranslationLayoutConfig(current, incoming)) {
        translationSnapshot = incoming
    }
}
