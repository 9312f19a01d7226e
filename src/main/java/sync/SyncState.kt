package sync

/**
 * What the container's sync manager emits (written from SyncStateCollector): whether syncing is
 * active, i.e. the app is in the foreground with its business init done, and [data], true only
 * the first time it turns active in this process.
 */
data class SyncState(
    val isActive: Boolean,
    val data: Boolean = false,
)
