// Stand-in for the Readium toolkit (not served by any registry): written from this project's callers; makes a content iterator for one reading-order resource.
package org.readium.r2.shared.publication.services.content.iterators

import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.Manifest
import org.readium.r2.shared.publication.PublicationServicesHolder
import org.readium.r2.shared.publication.services.content.Content
import org.readium.r2.shared.util.mediatype.MediaType
import org.readium.r2.shared.util.resource.Resource

/** Creates an iterator over [resource] starting at [locator], or null when it does not handle the type. */
public fun interface ResourceContentIteratorFactory {
    public suspend fun create(
        manifest: Manifest,
        servicesHolder: PublicationServicesHolder,
        readingOrderIndex: Int,
        resource: Resource,
        mediaType: MediaType,
        locator: Locator,
    ): Content.Iterator?
}
