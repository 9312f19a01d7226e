/*
 * Opens a TXT resource by turning its source URL into a local file path and handing that path to a
 * new LegadoTxtEngineImpl on the IO dispatcher. On success, the engine's book data and the engine
 * itself are wrapped together, because the document keeps using that same engine to read chapter
 * text.
 */
package org.readium.adapter.txtlegado.document

import android.content.Context
import kotlin.reflect.KClass
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.readium.adapter.txtlegado.document.legado.LegadoTxtEngineImpl
import org.readium.r2.shared.util.Try
import org.readium.r2.shared.util.data.ReadError
import org.readium.r2.shared.util.file.FileSystemError
import org.readium.r2.shared.util.resource.Resource
import txt.TxtFactory

class LegadoTxtDocumentFactory(val context: Context) : TxtFactory<LegadoTxtDocument> {
    override val documentType: KClass<LegadoTxtDocument> = LegadoTxtDocument::class

    override suspend fun open(resource: Resource): Try<LegadoTxtDocument, ReadError> {
        val bookPath = resource.sourceUrl?.toFile()?.path
        // A missing source URL or an empty path fails as file-not-found before any engine is
        // created.
        if (bookPath.isNullOrEmpty()) {
            return Try.failure(ReadError.Access(FileSystemError.FileNotFound()))
        }
        return withContext(Dispatchers.IO) {
            val txtEngine = LegadoTxtEngineImpl(context.applicationContext)
            when (val result = txtEngine.open(bookPath)) {
                is Try.Success -> Try.success(LegadoTxtDocument(bookData = result.value, engine = txtEngine))
                is Try.Failure -> Try.failure(result.value)
            }
        }
    }
}
