// Stand-in for the Readium toolkit (not served by any registry): written from this project's callers; a link to a publication resource (href, type, title, properties, children).
package org.readium.r2.shared.publication

import org.readium.r2.shared.util.Url
import org.readium.r2.shared.util.mediatype.MediaType

/** A link to a resource of the publication, or a table-of-contents entry. */
public data class Link(
    val href: Href,
    val mediaType: MediaType? = null,
    val title: String? = null,
    val rels: Set<String> = emptySet(),
    val properties: Properties = Properties(),
    val height: Int? = null,
    val width: Int? = null,
    val bitrate: Double? = null,
    val duration: Double? = null,
    val languages: List<String> = emptyList(),
    val alternates: List<Link> = emptyList(),
    val children: List<Link> = emptyList(),
) {
    public constructor(
        href: Url,
        mediaType: MediaType? = null,
        title: String? = null,
        rels: Set<String> = emptySet(),
        properties: Properties = Properties(),
        children: List<Link> = emptyList(),
    ) : this(Href(href), mediaType = mediaType, title = title, rels = rels, properties = properties, children = children)

    /** The link's URL, resolved against [base] when given. */
    public fun url(base: Url? = null, parameters: Map<String, String> = emptyMap()): Url =
        href.resolve(base, parameters)
}

/** Finds the first link with the given [href] (fragment ignored), searching children too. */
public fun List<Link>.firstWithHref(href: Url): Link? {
    val target = href.removeFragment()
    for (link in this) {
        if (link.url().removeFragment().isEquivalent(target)) return link
        link.children.firstWithHref(href)?.let { return it }
    }
    return null
}

public fun List<Link>.indexOfFirstWithHref(href: Url): Int? =
    indexOfFirst { it.url().removeFragment().isEquivalent(href.removeFragment()) }.takeIf { it >= 0 }

/** An href: a URL, or a URI template filled in with parameters. */
public class Href private constructor(private val url: Url?, private val template: String?) {

    public constructor(url: Url) : this(url, null)

    public val isTemplated: Boolean get() = template != null

    /** Resolved URL; a template is expanded with [parameters] ({name} and {?name} forms). */
    public fun resolve(base: Url? = null, parameters: Map<String, String> = emptyMap()): Url {
        val u = url ?: Url(expand(template!!, parameters))!!
        return base?.resolve(u) ?: u
    }

    private fun expand(t: String, parameters: Map<String, String>): String =
        Regex("\\{([?&]?)([^}]+)\\}").replace(t) { m ->
            val names = m.groupValues[2].split(',')
            when (m.groupValues[1]) {
                "" -> names.joinToString(",") { parameters[it] ?: "" }
                else -> names.filter { parameters[it] != null }.joinToString("&", prefix = m.groupValues[1]) { "$it=${parameters[it]}" }
                    .let { if (it.length == 1) "" else it }
            }
        }

    override fun toString(): String = url?.toString() ?: template!!
    override fun equals(other: Any?): Boolean = other is Href && other.toString() == toString() && other.isTemplated == isTemplated
    override fun hashCode(): Int = toString().hashCode()

    public companion object {
        /** A templated href when [templated], else a parsed URL; null if it does not parse. */
        public operator fun invoke(href: String, templated: Boolean = false): Href? =
            if (templated) Href(null, href) else Url(href)?.let { Href(it) }
    }
}

/** Extra properties of a link, kept as a map. */
public data class Properties(val otherProperties: Map<String, Any?> = emptyMap()) {
    public operator fun get(key: String): Any? = otherProperties[key]
    public fun add(properties: Map<String, Any?>): Properties = Properties(otherProperties + properties)
}

/** A string, optionally translated into several languages. */
public data class LocalizedString(val translations: Map<String?, Translation> = emptyMap()) {

    public constructor(value: String, language: String? = null) : this(mapOf(language to Translation(value)))

    public data class Translation(val string: String)

    /** The default translation: no language, else the first one. */
    public val defaultTranslation: Translation get() = translations[null] ?: translations.values.firstOrNull() ?: Translation("")
    public val string: String get() = defaultTranslation.string

    public fun getOrFallback(language: String?): Translation? = translations[language] ?: translations[null] ?: translations.values.firstOrNull()

    override fun toString(): String = string
}

/** A person or organisation credited for the publication. */
public data class Contributor(
    val localizedName: LocalizedString,
    val localizedSortAs: LocalizedString? = null,
    val identifier: String? = null,
    val roles: Set<String> = emptySet(),
    val position: Double? = null,
    val links: List<Link> = emptyList(),
) {
    public constructor(name: String) : this(LocalizedString(name))

    public val name: String get() = localizedName.string
}

/** Direction in which the publication is read. */
public enum class ReadingProgression(public val value: String) {
    LTR("ltr"), RTL("rtl");

    public companion object {
        public operator fun invoke(value: String?): ReadingProgression? = entries.firstOrNull { it.value == value }
    }
}
