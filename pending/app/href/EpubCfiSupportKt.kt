package app.href

import org.readium.r2.shared.publication.Publication
import org.readium.r2.shared.publication.b_2

/**
 * Support is reported when either of the two checks holds.
 */
fun Publication.supportsEpubCfi(): Boolean =
    a(Publication.Profile.b.c()) || b_2.i(r())
