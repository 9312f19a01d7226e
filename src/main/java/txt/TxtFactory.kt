package txt

import kotlin.reflect.KClass
import org.readium.r2.shared.util.Try
import org.readium.r2.shared.util.data.ReadError
import org.readium.r2.shared.util.resource.Resource

/** Opens a TXT resource as a [TxtDocument] of type [T]. */
interface TxtFactory<T : TxtDocument> {

    val documentType: KClass<T>

    suspend fun open(resource: Resource): Try<T, ReadError>

    /** Same as [open]; the parser's name for it. */
    suspend fun create(resource: Resource): Try<T, ReadError> = open(resource)
}
