// Stand-in for the Readium toolkit (not served by any registry): written from this project's callers; a position in a publication (href, media type, locations, text) with its JSON form.
package org.readium.r2.shared.publication

import android.os.Parcel
import android.os.Parcelable
import org.json.JSONArray
import org.json.JSONObject
import org.readium.r2.shared.util.Url
import org.readium.r2.shared.util.mediatype.MediaType

/** Points at a place in a publication. Parcelled through its JSON form. */
public data class Locator(
    val href: Url,
    val mediaType: MediaType,
    val title: String? = null,
    val locations: Locations = Locations(),
    val text: Text = Text(),
) : Parcelable {

    /** Where in the resource: fragments, progression in the resource and in the whole book, position; extra keys in [otherLocations]. */
    public data class Locations(
        val fragments: List<String> = emptyList(),
        val progression: Double? = null,
        val position: Int? = null,
        val totalProgression: Double? = null,
        val otherLocations: Map<String, Any> = emptyMap(),
    ) {
        public fun toJSON(): JSONObject = JSONObject().apply {
            if (fragments.isNotEmpty()) put("fragments", JSONArray(fragments))
            progression?.let { put("progression", it) }
            position?.let { put("position", it) }
            totalProgression?.let { put("totalProgression", it) }
            for ((k, v) in otherLocations) put(k, v)
        }

        public companion object {
            private val KNOWN = setOf("fragments", "fragment", "progression", "position", "totalProgression")

            public fun fromJSON(json: JSONObject?): Locations {
                json ?: return Locations()
                val fragments = json.optJSONArray("fragments")?.let { a -> (0 until a.length()).mapNotNull { a.optString(it).takeIf(String::isNotEmpty) } }
                    ?: json.optString("fragment").takeIf { it.isNotEmpty() }?.let { listOf(it) }
                    ?: emptyList()
                val progression = json.optDouble("progression").takeIf { !it.isNaN() && it in 0.0..1.0 }
                val position = json.optInt("position", 0).takeIf { json.has("position") && it > 0 }
                val totalProgression = json.optDouble("totalProgression").takeIf { !it.isNaN() && it in 0.0..1.0 }
                val other = buildMap<String, Any> {
                    for (key in json.keys()) if (key !in KNOWN) json.opt(key)?.takeIf { it != JSONObject.NULL }?.let { put(key, it) }
                }
                return Locations(fragments, progression, position, totalProgression, other)
            }
        }
    }

    /** Text around the location: before it, the highlighted part, after it. */
    public data class Text(
        val before: String? = null,
        val highlight: String? = null,
        val after: String? = null,
    ) {
        public fun toJSON(): JSONObject = JSONObject().apply {
            before?.let { put("before", it) }
            highlight?.let { put("highlight", it) }
            after?.let { put("after", it) }
        }

        /** Narrows [highlight] to [range] (clamped); the cut parts move into [before] and [after]. */
        public fun substring(range: IntRange): Text {
            val h = highlight ?: return this
            val start = range.first.coerceIn(0, h.length)
            val end = (range.last + 1).coerceIn(start, h.length)
            return copy(
                before = (before ?: "") + h.substring(0, start),
                highlight = h.substring(start, end),
                after = h.substring(end) + (after ?: ""),
            )
        }

        public companion object {
            public fun fromJSON(json: JSONObject?): Text = Text(
                before = json?.optString("before")?.takeIf { json.has("before") },
                highlight = json?.optString("highlight")?.takeIf { json.has("highlight") },
                after = json?.optString("after")?.takeIf { json.has("after") },
            )
        }
    }

    /** Copy with some of the [locations] fields replaced. */
    public fun copyWithLocations(
        fragments: List<String> = locations.fragments,
        progression: Double? = locations.progression,
        position: Int? = locations.position,
        totalProgression: Double? = locations.totalProgression,
        otherLocations: Map<String, Any> = locations.otherLocations,
    ): Locator = copy(locations = Locations(fragments, progression, position, totalProgression, otherLocations))

    public fun toJSON(): JSONObject = JSONObject().apply {
        put("href", href.toString())
        put("type", mediaType.toString())
        title?.let { put("title", it) }
        locations.toJSON().takeIf { it.length() > 0 }?.let { put("locations", it) }
        text.toJSON().takeIf { it.length() > 0 }?.let { put("text", it) }
    }

    override fun describeContents(): Int = 0
    override fun writeToParcel(dest: Parcel, flags: Int) { dest.writeString(toJSON().toString()) }

    public companion object {
        /** Reads the JSON form; null when href is missing or invalid. A missing type reads as binary. */
        public fun fromJSON(json: JSONObject?): Locator? {
            json ?: return null
            val href = json.optString("href").takeIf { it.isNotEmpty() }?.let { Url(it) } ?: return null
            // A missing or empty type is read as binary in this stub, unlike Readium, whose
            // Locator.fromJSON returns null when the type is absent.
            val type = json.optString("type").takeIf { it.isNotEmpty() }?.let { MediaType(it) } ?: MediaType.BINARY
            return Locator(
                href = href,
                mediaType = type,
                title = json.optString("title").takeIf { json.has("title") && it.isNotEmpty() },
                locations = Locations.fromJSON(json.optJSONObject("locations")),
                text = Text.fromJSON(json.optJSONObject("text")),
            )
        }

        @JvmField
        public val CREATOR: Parcelable.Creator<Locator> = object : Parcelable.Creator<Locator> {
            override fun createFromParcel(source: Parcel): Locator = fromJSON(JSONObject(source.readString()!!))!!
            override fun newArray(size: Int): Array<Locator?> = arrayOfNulls(size)
        }
    }
}

/** A page of locators, e.g. search results. */
public data class LocatorCollection(
    val metadata: Metadata = Metadata(),
    val links: List<Link> = emptyList(),
    val locators: List<Locator> = emptyList(),
) {
    public data class Metadata(
        val localizedTitle: LocalizedString? = null,
        val numberOfItems: Int? = null,
        val otherMetadata: Map<String, Any> = emptyMap(),
    ) {
        val title: String? get() = localizedTitle?.string
    }
}
