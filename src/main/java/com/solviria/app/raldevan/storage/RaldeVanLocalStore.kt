package com.solviria.app.raldevan.storage

import com.solviria.data.db.entity.RaldeVanChapterCacheEntity
import com.solviria.data.db.entity.RaldeVanStateEntity
import com.solviria.data.db.entity.RaldeVanTocEntryEntity
import com.solviria.data.db.manager.GuestDataMigrator

/**
 * The persisted state of web (HTML) books in the current user's database: reading state, table of
 * contents and cached chapters. With no database open, reads give nothing and writes do nothing.
 */
class RaldeVanLocalStore(
    private val dbManager: GuestDataMigrator
) {
    suspend fun getState(bookId: String): RaldeVanStateEntity? =
        dbManager.database?.getRaldeVanStateDao()?.getByBookId(bookId)

    suspend fun getTocEntries(bookId: String): List<RaldeVanTocEntryEntity> =
        dbManager.database?.getRaldeVanTocEntryDao()?.getByBookId(bookId).orEmpty()

    suspend fun getChapterCaches(bookId: String): List<RaldeVanChapterCacheEntity> =
        dbManager.database?.getRaldeVanChapterCacheDao()?.getAllByBookId(bookId).orEmpty()

    /** The cached chapter, whose last access is set to [nowMillis] when found. */
    suspend fun getChapterCache(bookId: String, chapterUrl: String, nowMillis: Long): RaldeVanChapterCacheEntity? {
        val dao = dbManager.database?.getRaldeVanChapterCacheDao() ?: return null
        val cache = dao.getByBookIdAndUrl(bookId, chapterUrl) ?: return null
        dao.updateLastAccess(bookId, chapterUrl, nowMillis)
        return cache
    }

    /** Drops cached chapters whose book is no longer in the library. */
    suspend fun cleanupOrphans() {
        dbManager.database?.getRaldeVanChapterCacheDao()?.deleteOrphans()
    }
}
