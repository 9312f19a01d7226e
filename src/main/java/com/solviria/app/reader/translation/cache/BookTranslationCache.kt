/*
 * Stores tagged translations of book segments in a local SQLite table, one row per book, location,
 * source-text hash and language pair. Every read and write runs on the IO dispatcher. getAll
 * fetches rows for exact (location, hash) pairs in one query. getAllForLocations fetches rows by
 * location alone, whatever hash they carry. hasAny checks whether a book has any row for a
 * language pair, and put inserts or overwrites a row with the current time. A companion helper
 * turns text into a lowercase hexadecimal SHA-256 string.
 */
package com.solviria.app.reader.translation.cache

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.security.MessageDigest

/**
 * Persistent book translation cache.
 *
 * Keyed on (book_id, source_cfi, source_hash, source_language, target_language).
 */
class BookTranslationCache(context: Context) :
    SQLiteOpenHelper(context.applicationContext, DATABASE_NAME, null, DATABASE_VERSION) {

    /**
     * The five-column primary key allows only one row per book, location, hash and language pair,
     * so the CONFLICT_REPLACE in put overwrites a matching row instead of adding a second one.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            """
            CREATE TABLE book_translation_cache (
                book_id TEXT NOT NULL,
                source_cfi TEXT NOT NULL,
                source_hash TEXT NOT NULL,
                source_language TEXT NOT NULL,
                target_language TEXT NOT NULL,
                tagged_translation TEXT NOT NULL,
                updated_at INTEGER NOT NULL,
                PRIMARY KEY(book_id, source_cfi, source_hash, source_language, target_language)
            )
            """.trimIndent(),
        )
        // This index covers the three equality filters that every query here applies before
        // narrowing by location or hash.
        db.execSQL(
            "CREATE INDEX idx_book_translation_lookup ON book_translation_cache(book_id, source_language, target_language)",
        )
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Disposable cache: drop and rebuild on schema change.
        db.execSQL("DROP TABLE IF EXISTS book_translation_cache")
        // Calling onCreate again gives the rebuilt table and index the same schema as a fresh
        // install.
        onCreate(db)
    }

    /** One query returning the cached translations matching the given lookups, keyed by (cfi, sourceHash). */
    suspend fun getAll(
        bookId: String,
        sourceLanguage: String,
        targetLanguage: String,
        lookups: List<BookTranslationCacheLookup>,
    ): Map<BookTranslationCacheLookup, CachedBookTranslation> = withContext(Dispatchers.IO) {
        // Without this early return the clause would end in "AND ()", which is invalid SQL.
        if (lookups.isEmpty()) return@withContext emptyMap()
        val columns = arrayOf(COL_CFI, COL_HASH, COL_TRANSLATION)
        val where = buildString {
            append("$COL_BOOK_ID=? AND $COL_SOURCE_LANGUAGE=? AND $COL_TARGET_LANGUAGE=? AND (")
            // With two lookups this yields "(source_cfi=? AND source_hash=?) OR (source_cfi=? AND
            // source_hash=?)", so the args must follow the same order.
            append(lookups.joinToString(" OR ") { "($COL_CFI=? AND $COL_HASH=?)" })
            append(")")
        }
        val args = buildList {
            add(bookId)
            add(sourceLanguage)
            add(targetLanguage)
            // The location and hash are added in placeholder order, after the three fixed
            // arguments.
            lookups.forEach {
                add(it.cfi)
                add(it.sourceHash)
            }
        }.toTypedArray()
        val result = mutableMapOf<BookTranslationCacheLookup, CachedBookTranslation>()
        readableDatabase.query(TABLE_NAME, columns, where, args, null, null, null).use { cursor ->
            while (cursor.moveToNext()) {
                val translation = CachedBookTranslation(
                    cfi = cursor.getString(0),
                    sourceHash = cursor.getString(1),
                    taggedTranslation = cursor.getString(2),
                )
                // Each returned row matched one requested pair, so this rebuilt key equals that
                // lookup, and duplicate lookups collapse to one entry.
                result[BookTranslationCacheLookup(translation.cfi, translation.sourceHash)] = translation
            }
        }
        result
    }

    suspend fun getAllForLocations(
        bookId: String,
        sourceLanguage: String,
        targetLanguage: String,
        locations: List<String>,
    ): Map<BookTranslationCacheLookup, CachedBookTranslation> = withContext(Dispatchers.IO) {
        // Guards against an empty "IN ()" list, which SQLite rejects.
        if (locations.isEmpty()) return@withContext emptyMap()
        val columns = arrayOf(COL_CFI, COL_HASH, COL_TRANSLATION)
        // Only the location is matched, so a location with rows under several hashes returns each
        // of them under its own key.
        val where = "$COL_BOOK_ID=? AND $COL_SOURCE_LANGUAGE=? AND $COL_TARGET_LANGUAGE=? AND $COL_CFI IN (${locations.joinToString(",") { "?" }})"
        val args = buildList {
            add(bookId)
            add(sourceLanguage)
            add(targetLanguage)
            addAll(locations)
        }.toTypedArray()
        val result = mutableMapOf<BookTranslationCacheLookup, CachedBookTranslation>()
        readableDatabase.query(TABLE_NAME, columns, where, args, null, null, null).use { cursor ->
            while (cursor.moveToNext()) {
                val translation = CachedBookTranslation(
                    cfi = cursor.getString(0),
                    sourceHash = cursor.getString(1),
                    taggedTranslation = cursor.getString(2),
                )
                result[BookTranslationCacheLookup(translation.cfi, translation.sourceHash)] = translation
            }
        }
        result
    }

    suspend fun hasAny(
        bookId: String,
        sourceLanguage: String,
        targetLanguage: String,
    ): Boolean = withContext(Dispatchers.IO) {
        // The limit of "1" stops after the first match, and moveToFirst returns false on an empty
        // cursor.
        readableDatabase.query(
            TABLE_NAME,
            arrayOf(COL_CFI),
            "$COL_BOOK_ID=? AND $COL_SOURCE_LANGUAGE=? AND $COL_TARGET_LANGUAGE=?",
            arrayOf(bookId, sourceLanguage, targetLanguage),
            null, null, null, "1",
        ).use { cursor -> cursor.moveToFirst() }
    }

    suspend fun put(
        bookId: String,
        sourceLanguage: String,
        targetLanguage: String,
        cfi: String,
        sourceHash: String,
        taggedTranslation: String,
    ): Long = withContext(Dispatchers.IO) {
        val values = ContentValues().apply {
            put(COL_BOOK_ID, bookId)
            put(COL_CFI, cfi)
            put(COL_HASH, sourceHash)
            put(COL_SOURCE_LANGUAGE, sourceLanguage)
            put(COL_TARGET_LANGUAGE, targetLanguage)
            put(COL_TRANSLATION, taggedTranslation)
            put(COL_UPDATED_AT, System.currentTimeMillis())
        }
        // A row with the same key is replaced, which refreshes the translation and updated_at; the
        // call returns the new row id, or -1 on error.
        writableDatabase.insertWithOnConflict(
            TABLE_NAME,
            null,
            values,
            SQLiteDatabase.CONFLICT_REPLACE,
        )
    }

    companion object {
        private const val DATABASE_NAME = "reader_book_translation.db"
        /**
         * Raising this number runs onUpgrade, which discards every cached translation.
         */
        private const val DATABASE_VERSION = 1

        private const val TABLE_NAME = "book_translation_cache"

        /**
         * These names must match the literal column names written out in onCreate's CREATE TABLE.
         */
        private const val COL_BOOK_ID = "book_id"
        private const val COL_CFI = "source_cfi"
        private const val COL_HASH = "source_hash"
        private const val COL_SOURCE_LANGUAGE = "source_language"
        private const val COL_TARGET_LANGUAGE = "target_language"
        private const val COL_TRANSLATION = "tagged_translation"
        private const val COL_UPDATED_AT = "updated_at"

        /**
         * Each digest byte becomes two hex characters, high nibble first, so the result is always
         * 64 characters. For example, byte 0xA5 is 165, 165 ushr 4 is 10, which gives 'a', and 165
         * and 0x0F is 5, which gives '5'.
         */
        fun sha256Hex(text: String): String {
            val digest = MessageDigest.getInstance("SHA-256").digest(text.toByteArray(Charsets.UTF_8))
            val hex = CharArray(digest.size * 2)
            for (i in digest.indices) {
                // Masking with 0xFF undoes sign extension, so a byte of -91 becomes 165 rather
                // than a negative index.
                val value = digest[i].toInt() and 0xFF
                hex[i * 2] = "0123456789abcdef"[value ushr 4]
                hex[i * 2 + 1] = "0123456789abcdef"[value and 0x0F]
            }
            return String(hex)
        }
    }
}
