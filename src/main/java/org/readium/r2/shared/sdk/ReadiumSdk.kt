package org.readium.r2.shared.sdk

import android.content.Context
import org.readium.r2.shared.data.db.ReadiumSharedDatabase

/**
 * Process-wide holder of what the Readium parts share: the shared database (TXT books and their
 * chapters, PDF OCR results), opened once on first use.
 */
class ReadiumSdk private constructor(context: Context) {

    private val appContext: Context = context.applicationContext ?: context

    val database: ReadiumSharedDatabase by lazy { ReadiumSharedDatabase.build(appContext) }

    companion object {
        @Volatile private var instance: ReadiumSdk? = null

        /** Creates the instance on the first call; later calls return the same one. */
        fun init(context: Context): ReadiumSdk =
            instance ?: synchronized(this) { instance ?: ReadiumSdk(context).also { instance = it } }

        fun getInstance(): ReadiumSdk =
            instance ?: throw IllegalStateException("ReadiumSdk.init(context) has not been called")
    }
}
