/*
 * Opens a Resource as a PdfDocument of type T, using an optional password, and returns either the
 * document or a ReadError; documentType names T at runtime.
 */
package org.readium.r2.shared.document.format.pdf

import kotlin.reflect.KClass
import org.readium.r2.shared.util.Try
import org.readium.r2.shared.util.data.ReadError
import org.readium.r2.shared.util.resource.Resource

public interface PdfDocumentFactory<T : PdfDocument> {

    public val documentType: KClass<T>

    public suspend fun open(
        resource: Resource,
        password: String?
    ): Try<T, ReadError>
}
