/*
 * Routes each sync manager state into a new SyncStateCollector bound to this container.
 */
package com.solviria.app.di

internal suspend fun AppContainer.observeSyncState() {
    syncManager.syncState.collect(SyncStateCollector(this))
}
