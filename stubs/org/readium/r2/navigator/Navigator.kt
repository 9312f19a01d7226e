// Stand-in for the Readium toolkit (not served by any registry): written from this project's callers; the navigator interfaces (locator, go, visual/overflowable/hyperlink/selectable/decorable) and the base navigator fragment.
package org.readium.r2.navigator

import android.graphics.PointF
import android.graphics.RectF
import android.os.Parcel
import android.os.Parcelable
import android.view.View
import androidx.annotation.ColorInt
import androidx.fragment.app.Fragment
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONObject
import org.readium.r2.navigator.input.InputListener
import org.readium.r2.navigator.preferences.ReadingProgression
import org.readium.r2.shared.publication.Link
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.Publication
import org.readium.r2.shared.util.AbsoluteUrl

/** Shows a publication and moves in it. */
public interface Navigator {
    public val publication: Publication

    /** Where the navigator is now. */
    public val currentLocator: StateFlow<Locator>

    /** Moves to [locator]; false when it can't. */
    public fun go(locator: Locator, animated: Boolean = false): Boolean

    /** Moves to [link]'s target; false when it can't. */
    public fun go(link: Link, animated: Boolean = false): Boolean

    public interface Listener {
        /** Called before a jump to [locator] requested by [go] or by a link. */
        public fun onJumpToLocator(locator: Locator) {}
    }
}

/** A navigator rendering the publication in a view. */
public interface VisualNavigator : Navigator {
    public val publicationView: View

    /** Locator of the first element visible on screen; by default the current locator. */
    public suspend fun firstVisibleElementLocator(): Locator? = currentLocator.value

    /** Locator of the first whole sentence visible on screen; by default the first visible element. */
    public suspend fun firstVisibleFullySentenceLocator(): Locator? = firstVisibleElementLocator()

    /** Whether [locator] is on screen; by default, whether it is on the current position. */
    public suspend fun isLocatorVisible(locator: Locator): Boolean {
        val current = currentLocator.value
        return current.href.isEquivalent(locator.href) && current.locations.position == locator.locations.position
    }

    /** Whether following (e.g. read-aloud) may move the view to [locator]. */
    public suspend fun canAutoNavigateTo(locator: Locator): Boolean = true

    /** Whether two locators lie on the same page. */
    public suspend fun compareLocatorsWhenSamePage(locator: Locator, locator1: Locator): Boolean =
        locator.href.isEquivalent(locator1.href) && locator.locations.position == locator1.locations.position

    public fun addInputListener(listener: InputListener)
    public fun removeInputListener(listener: InputListener) {}

    public interface Listener : Navigator.Listener
}

/** A visual navigator whose content overflows the view (paged or scrolled). */
public interface OverflowableNavigator : VisualNavigator {

    /** How content overflows. */
    public interface Overflow {
        public val readingProgression: ReadingProgression
        public val scroll: Boolean
        public val isOneHandedModeSupported: Boolean get() = false
        public val isClickToPageSupported: Boolean get() = false
    }

    public val overflow: StateFlow<Overflow>

    public fun goForward(animated: Boolean = false): Boolean
    public fun goBackward(animated: Boolean = false): Boolean

    public interface Listener : VisualNavigator.Listener
}

/** A navigator following links in the content. */
public interface HyperlinkNavigator : Navigator {

    /** Where an activated link sits. */
    public sealed interface LinkContext

    /** The link points to a footnote, whose content is [noteContent]. */
    public data class FootnoteContext(val noteContent: String) : LinkContext

    public interface Listener : Navigator.Listener {
        /** Whether to follow an internal [link]; true by default. */
        public fun shouldFollowInternalLink(link: Link, context: LinkContext?): Boolean = true

        /** A link to outside the publication was activated. */
        public fun onExternalLinkActivated(url: AbsoluteUrl) {}
    }
}

/** The text the user selected, with its place on screen. */
public data class Selection(val locator: Locator, val rect: RectF?)

/** A navigator where the user can select text. */
public interface SelectableNavigator : Navigator {
    public suspend fun currentSelection(): Selection?
    public fun clearSelection()
}

/** Something drawn over the content at [locator] (highlight, underline...), with [extras] for the app. */
public data class Decoration(
    val id: String,
    val locator: Locator,
    val style: Style,
    val extras: Map<String, Any> = emptyMap(),
) : Parcelable {

    /** How a decoration is drawn; apps may add their own. */
    public interface Style : Parcelable {

        /** A background highlight. */
        public data class Highlight(@ColorInt val tint: Int, val isActive: Boolean = false) : StyleBase(tint, isActive) {
            public companion object { @JvmField public val CREATOR: Parcelable.Creator<Highlight> = creator { t, a -> Highlight(t, a) } }
        }

        /** An underline. */
        public data class Underline(@ColorInt val tint: Int, val isActive: Boolean = false) : StyleBase(tint, isActive) {
            public companion object { @JvmField public val CREATOR: Parcelable.Creator<Underline> = creator { t, a -> Underline(t, a) } }
        }

        /** A note mark. */
        public data class Note(@ColorInt val tint: Int, val isActive: Boolean = false) : StyleBase(tint, isActive) {
            public companion object { @JvmField public val CREATOR: Parcelable.Creator<Note> = creator { t, a -> Note(t, a) } }
        }
    }

    /** Parcels tint and active flag. */
    public abstract class StyleBase(private val tintValue: Int, private val activeValue: Boolean) : Style {
        override fun describeContents(): Int = 0
        override fun writeToParcel(dest: Parcel, flags: Int) { dest.writeInt(tintValue); dest.writeInt(if (activeValue) 1 else 0) }
    }

    /** Its id, locator and the name of its style's class. */
    public fun toJSON(): JSONObject = JSONObject().apply {
        put("id", id)
        put("locator", locator.toJSON())
        put("style", style::class.qualifiedName)
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(id)
        dest.writeString(locator.toJSON().toString())
        dest.writeParcelable(style, flags)
        dest.writeMap(extras)
    }

    public companion object {
        @JvmField
        public val CREATOR: Parcelable.Creator<Decoration> = object : Parcelable.Creator<Decoration> {
            override fun createFromParcel(source: Parcel): Decoration {
                val id = source.readString()!!
                val locator = Locator.fromJSON(JSONObject(source.readString()!!))!!
                val style = source.readParcelable<Style>(Style::class.java.classLoader)!!
                val extras = HashMap<String, Any>()
                @Suppress("UNCHECKED_CAST")
                source.readMap(extras as MutableMap<Any?, Any?>, Decoration::class.java.classLoader)
                return Decoration(id, locator, style, extras)
            }
            override fun newArray(size: Int): Array<Decoration?> = arrayOfNulls(size)
        }
    }
}

private fun <T> creator(make: (Int, Boolean) -> T): Parcelable.Creator<T> = object : Parcelable.Creator<T> {
    override fun createFromParcel(source: Parcel): T = make(source.readInt(), source.readInt() == 1)
    @Suppress("UNCHECKED_CAST")
    override fun newArray(size: Int): Array<T?> = arrayOfNulls<Any?>(size) as Array<T?>
}

/** A navigator drawing [Decoration]s, grouped by name. */
public interface DecorableNavigator : Navigator {

    /** Replaces the decorations of [group]. */
    public suspend fun applyDecorations(decorations: List<Decoration>, group: String)

    public fun <T : Decoration.Style> supportsDecorationStyle(style: KClass<T>): Boolean = true

    public fun addDecorationListener(group: String, listener: Listener)
    public fun removeDecorationListener(listener: Listener)

    /** The user activated (tapped) [decoration] of [group]. */
    public data class OnActivatedEvent(
        val decoration: Decoration,
        val group: String,
        val rect: RectF? = null,
        val point: PointF? = null,
        /** The project's selection under the tapped decoration, when the navigator has one. */
        val selectionData: selection.EnhancedSelectionData? = null,
    )

    public interface Listener {
        /** Returns true when the event is handled. */
        public fun onDecorationActivated(event: OnActivatedEvent): Boolean
    }
}

/** Base of the navigator fragments: a Fragment showing [publication]. */
public abstract class NavigatorFragment(private val initialPublication: Publication?) : Fragment(), Navigator {

    /** For subclasses overriding [publication] themselves. */
    public constructor() : this(null)

    override val publication: Publication
        get() = initialPublication ?: error("No publication given to ${this::class.java.simpleName}")
}

/** A navigator fragment re-created by the system, which can't restore its publication. */
public object RestorationNotSupportedException : Exception(
    "Restoring the navigator fragment from a saved state is not supported; recreate it with its factory.",
)

/** The placeholder publication of a navigator fragment re-created by the system (see [RestorationNotSupportedException]). */
public val dummyPublication: Publication = Publication(
    org.readium.r2.shared.publication.Manifest(metadata = org.readium.r2.shared.publication.Metadata(identifier = "readium:dummy")),
)
