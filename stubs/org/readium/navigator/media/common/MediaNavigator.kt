// Stand-in for the Readium toolkit (not served by any registry): written from this project's callers; media navigators (playback state, location, reading order), text-aware ones, the media3 bridge and media metadata.
package org.readium.navigator.media.common

import android.graphics.Bitmap
import android.net.Uri
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import kotlinx.coroutines.flow.StateFlow
import org.readium.r2.navigator.Navigator
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.Publication
import org.readium.r2.shared.util.Closeable

/** A navigator playing media: playback state, current location, reading order, play/pause. */
public interface MediaNavigator<L : MediaNavigator.Location, P : MediaNavigator.Playback, R : MediaNavigator.ReadingOrder> :
    Navigator, Closeable {

    public interface Location

    public interface Playback {
        public val state: State
        public val playWhenReady: Boolean
        public val index: Int
    }

    /** Playback state. */
    public interface State {
        public interface Ready : State
        public interface Buffering : State
        public interface Ended : State
        public interface Failure : State
    }

    public interface ReadingOrder {
        public val items: List<Item>
        public interface Item
    }

    public val location: StateFlow<L>
    public val playback: StateFlow<P>
    public val readingOrder: R

    public fun play()
    public fun pause()
}

/** A media navigator following text: the utterance spoken and the token in it. */
public interface TextAwareMediaNavigator<L : TextAwareMediaNavigator.Location, P : MediaNavigator.Playback, R : MediaNavigator.ReadingOrder> :
    MediaNavigator<L, P, R> {

    public interface Location : MediaNavigator.Location {
        public val utterance: String
        public val range: IntRange?
        public val utteranceLocator: Locator
        public val tokenLocator: Locator?
    }

    public fun skipToPreviousUtterance()
    public fun skipToNextUtterance()
    public fun hasPreviousUtterance(): Boolean
    public fun hasNextUtterance(): Boolean
}

/** A navigator usable as a media3 [Player] (e.g. by a media session). */
public interface Media3Adapter {
    public fun asMedia3Player(): Player
}

/** Media metadata of a publication and of each reading-order item. */
public interface MediaMetadataFactory {
    public fun publicationMetadata(): MediaMetadata
    public fun resourceMetadata(index: Int): MediaMetadata
}

public fun interface MediaMetadataProvider {
    public fun createMetadataFactory(publication: Publication): MediaMetadataFactory
}

/** Metadata from the publication: its title (or [title]), authors, [cover] artwork; items titled from the reading order. */
public class DefaultMediaMetadataProvider(
    private val title: String? = null,
    private val cover: Uri? = null,
    private val coverBitmap: Bitmap? = null,
) : MediaMetadataProvider {
    override fun createMetadataFactory(publication: Publication): MediaMetadataFactory = object : MediaMetadataFactory {
        override fun publicationMetadata(): MediaMetadata = MediaMetadata.Builder()
            .setTitle(title ?: publication.metadata.title)
            .setArtist(publication.metadata.authors.joinToString(", ") { it.name }.takeIf { it.isNotEmpty() })
            .apply { cover?.let { setArtworkUri(it) } }
            .build()

        override fun resourceMetadata(index: Int): MediaMetadata = MediaMetadata.Builder()
            .setTitle(publication.readingOrder.getOrNull(index)?.title ?: title ?: publication.metadata.title)
            .setTrackNumber(index + 1)
            .build()
    }
}
