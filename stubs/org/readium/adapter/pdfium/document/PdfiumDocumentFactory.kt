// Stand-in for the Readium toolkit (not served by any registry): written from this project's callers; opens PDF resources with PdfiumCore (pdfium-android) as the project's PdfiumDocument.
package org.readium.adapter.pdfium.document

import android.content.Context
import com.shockwave.pdfium.PdfiumCore
import kotlin.reflect.KClass
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.readium.r2.shared.document.format.pdf.PdfDocument
import org.readium.r2.shared.document.format.pdf.PdfDocumentFactory
import org.readium.r2.shared.util.ThrowableError
import org.readium.r2.shared.util.Try
import org.readium.r2.shared.util.data.ReadError
import org.readium.r2.shared.util.resource.Resource

/** Reads the resource's bytes and opens them with Pdfium, with [password] when given. */
public class PdfiumDocumentFactory(context: Context) : PdfDocumentFactory<PdfiumDocument> {

    private val core by lazy { PdfiumCore(context.applicationContext) }

    override val documentType: KClass<PdfiumDocument> = PdfiumDocument::class

    override suspend fun open(resource: Resource, password: String?): Try<PdfiumDocument, ReadError> {
        val bytes = when (val read = resource.read()) {
            is Try.Success -> read.value
            is Try.Failure -> return Try.failure(read.value)
        }
        return withContext(Dispatchers.IO) {
            try {
                val document = core.newDocument(bytes, password)
                Try.success(PdfiumDocument(core, document, resource.sourceUrl?.toString(), core.getPageCount(document)))
            } catch (e: Exception) {
                Try.failure(ReadError.Decoding(ThrowableError(e)))
            }
        }
    }
}

/** A Pdfium bookmark as an outline node; page numbers start at 1. */
internal fun com.shockwave.pdfium.PdfDocument.Bookmark.toOutlineNode(): PdfDocument.OutlineNode =
    PdfDocument.OutlineNode(
        title = title,
        pageNumber = pageIdx.toInt() + 1,
        children = children.map { it.toOutlineNode() },
    )
