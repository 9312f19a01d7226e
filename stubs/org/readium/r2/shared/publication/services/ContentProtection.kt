// Stand-in for the Readium toolkit (not served by any registry): written from this project's callers; whether a publication is DRM-protected or restricted, from its protection service.
package org.readium.r2.shared.publication.services

import org.readium.r2.shared.publication.Publication
import org.readium.r2.shared.util.Error

/** Reports the protection state of a publication. */
public interface ContentProtectionService : Publication.Service {
    public val isRestricted: Boolean
    public val error: Error?
    public val name: String? get() = null
}

public val Publication.isProtected: Boolean get() = findService(ContentProtectionService::class) != null
public val Publication.isRestricted: Boolean get() = findService(ContentProtectionService::class)?.isRestricted ?: false
public val Publication.protectionError: Error? get() = findService(ContentProtectionService::class)?.error
