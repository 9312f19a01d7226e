/*
 * Declares the Room database for books, their chapters, and PDF OCR documents and pages, and opens
 * it under a fixed file name. The schema is at version 4. build registers three migrations, which
 * Room chains in order, so a database at version 1, 2 or 3 is upgraded one step at a time until it
 * reaches 4. After migrating, Room checks the tables against the entity classes. Each migration's
 * SQL must therefore leave exactly the shape those entities expect. Room supplies the DAO
 * implementations behind the three abstract accessors.
 */
package org.readium.r2.shared.data.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import org.readium.r2.shared.data.db.dao.BookChapterDao
import org.readium.r2.shared.data.db.dao.BookDao
import org.readium.r2.shared.data.db.dao.PdfOcrDao
import org.readium.r2.shared.data.db.entity.BookChapterEntity
import org.readium.r2.shared.data.db.entity.BookEntity
import org.readium.r2.shared.data.db.entity.PdfOcrDocumentEntity
import org.readium.r2.shared.data.db.entity.PdfOcrPageEntity

/**
 * Raising version needs a matching Migration added in build. No destructive fallback is
 * configured, so opening an older database without a migration path fails.
 */
@Database(
    entities = [
        BookEntity::class,
        BookChapterEntity::class,
        PdfOcrDocumentEntity::class,
        PdfOcrPageEntity::class
    ],
    version = 4,
    exportSchema = true
)
abstract class ReadiumSharedDatabase : RoomDatabase() {

    abstract fun bookDao(): BookDao
    abstract fun bookChapterDao(): BookChapterDao
    abstract fun pdfOcrDao(): PdfOcrDao

    companion object {
        /**
         * The new language column has no default, so books rows that already exist get NULL.
         */
        private val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("ALTER TABLE books ADD COLUMN language TEXT")
            }
        }

        private val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // IF NOT EXISTS keeps the statement from failing if the table is already present.
                database.execSQL(
                    """
                        CREATE TABLE IF NOT EXISTS pdf_ocr_documents (
                            id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                            file_path TEXT NOT NULL,
                            page_count INTEGER NOT NULL,
                            sample_status INTEGER NOT NULL,
                            ordered_ocr_model_candidates TEXT,
                            engine_id TEXT,
                            engine_version TEXT,
                            config_signature TEXT,
                            created_at INTEGER NOT NULL,
                            updated_at INTEGER NOT NULL
                        )
                    """.trimIndent()
                )
                // The composite key allows at most one row per page index of a file. When foreign
                // keys are enforced, deleting a document row cascades to its pages.
                database.execSQL(
                    """
                        CREATE TABLE IF NOT EXISTS pdf_ocr_pages (
                            file_path TEXT NOT NULL,
                            page_index INTEGER NOT NULL,
                            text TEXT,
                            language TEXT,
                            recognizer_model TEXT,
                            bounding_boxes_json TEXT,
                            page_width REAL,
                            page_height REAL,
                            status INTEGER NOT NULL,
                            error_message TEXT,
                            updated_at INTEGER NOT NULL,
                            PRIMARY KEY(
                                file_path,
                                page_index
                            ),
                            FOREIGN KEY(file_path)
                                REFERENCES pdf_ocr_documents(file_path)
                                ON UPDATE NO ACTION
                                ON DELETE CASCADE
                        )
                    """.trimIndent()
                )
                // The unique index makes file_path usable as the parent key that pdf_ocr_pages
                // references. It also limits each path to one document row, so inserting a
                // duplicate path fails.
                database.execSQL(
                    "CREATE UNIQUE INDEX IF NOT EXISTS " +
                        "index_pdf_ocr_documents_file_path " +
                        "ON pdf_ocr_documents (file_path)"
                )
                database.execSQL(
                    "CREATE INDEX IF NOT EXISTS " +
                        "index_pdf_ocr_documents_updated_at " +
                        "ON pdf_ocr_documents (updated_at)"
                )
                // This indexes the child side of the foreign key, so cascading deletes and
                // per-file page lookups avoid a full table scan.
                database.execSQL(
                    "CREATE INDEX IF NOT EXISTS " +
                        "index_pdf_ocr_pages_file_path " +
                        "ON pdf_ocr_pages (file_path)"
                )
                database.execSQL(
                    "CREATE INDEX IF NOT EXISTS " +
                        "index_pdf_ocr_pages_status " +
                        "ON pdf_ocr_pages (status)"
                )
                database.execSQL(
                    "CREATE INDEX IF NOT EXISTS " +
                        "index_pdf_ocr_pages_updated_at " +
                        "ON pdf_ocr_pages (updated_at)"
                )
            }
        }

        /**
         * Both added columns are nullable, so pages stored before version 4 read NULL for them.
         */
        private val MIGRATION_3_4 = object : Migration(3, 4) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("ALTER TABLE pdf_ocr_pages ADD COLUMN tts_profile_version INTEGER")
                database.execSQL("ALTER TABLE pdf_ocr_pages ADD COLUMN tts_profile_json TEXT")
            }
        }

        /**
         * Each call builds a separate instance over the same file. Migrations run when the
         * database is first opened, not during this call.
         */
        fun build(context: Context): ReadiumSharedDatabase =
            Room.databaseBuilder(
                context,
                ReadiumSharedDatabase::class.java,
                "readium_shared.db"
            )
                .addMigrations(MIGRATION_1_2, MIGRATION_2_3, MIGRATION_3_4)
                .build()
    }

}
