// Stand-in for the Readium toolkit (not served by any registry): written from this project's callers; the publication cover as a bitmap, scaled to fit a size.
package org.readium.r2.shared.publication.services

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Size
import org.readium.r2.shared.publication.Publication
import org.readium.r2.shared.util.Try

/** Provides the cover; without one, the resource linked with rel "cover" is decoded. */
public interface CoverService : Publication.Service {
    public suspend fun cover(): Bitmap?
}

public suspend fun Publication.cover(): Bitmap? {
    findService(CoverService::class)?.cover()?.let { return it }
    val link = (resources + readingOrder + links).firstOrNull { "cover" in it.rels } ?: return null
    val bytes = (get(link)?.read() as? Try.Success)?.value ?: return null
    return BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
}

/** The cover scaled down (keeping its ratio) to fit in [maxSize]. */
public suspend fun Publication.coverFitting(maxSize: Size): Bitmap? {
    val bitmap = cover() ?: return null
    val ratio = minOf(maxSize.width.toDouble() / bitmap.width, maxSize.height.toDouble() / bitmap.height)
    if (ratio >= 1.0) return bitmap
    return Bitmap.createScaledBitmap(bitmap, (bitmap.width * ratio).toInt().coerceAtLeast(1), (bitmap.height * ratio).toInt().coerceAtLeast(1), true)
}
