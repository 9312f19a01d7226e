// Stand-in for the Readium toolkit (not served by any registry): written from this project's callers; a publication: its manifest, resources container and services (positions, search, content...).
package org.readium.r2.shared.publication

import kotlin.reflect.KClass
import org.readium.r2.shared.util.Closeable
import org.readium.r2.shared.util.Url
import org.readium.r2.shared.util.data.Container
import org.readium.r2.shared.util.data.EmptyContainer
import org.readium.r2.shared.util.resource.Resource

/** Gives access to the services a publication holds. */
public interface PublicationServicesHolder {
    public fun <T : Publication.Service> findService(serviceType: KClass<T>): T?
    public fun <T : Publication.Service> findServices(serviceType: KClass<T>): List<T>
}

/** A publication: manifest + container of resources + services built by [ServicesBuilder]. */
public class Publication(
    public val manifest: Manifest,
    private val container: Container<Resource> = EmptyContainer(),
    servicesBuilder: ServicesBuilder = ServicesBuilder(),
) : PublicationServicesHolder, Closeable {

    private val services: MutableList<Service> = mutableListOf()

    init {
        services.addAll(servicesBuilder.build(Service.Context(manifest, container, this)))
    }

    public val context: List<String> get() = manifest.context
    public val metadata: Metadata get() = manifest.metadata
    public val links: List<Link> get() = manifest.links
    public val readingOrder: List<Link> get() = manifest.readingOrder
    public val resources: List<Link> get() = manifest.resources
    public val tableOfContents: List<Link> get() = manifest.tableOfContents

    /** The publication's identifier, or null. */
    public val identifier: String? get() = metadata.identifier

    /** True when the metadata declares [profile]. */
    public fun conformsTo(profile: Profile): Boolean = profile in metadata.profiles

    public fun linkWithHref(href: Url): Link? = manifest.linkWithHref(href)
    public fun linkWithRel(rel: String): Link? = manifest.linkWithRel(rel)
    public fun locatorFromLink(link: Link): Locator? = manifest.locatorFromLink(link)

    /** The resource at [link]'s URL, or null when the container lacks it. */
    public fun get(link: Link): Resource? = container[link.url().removeFragment()]
    public fun get(href: Url): Resource? = container[href.removeFragment()]

    override fun <T : Service> findService(serviceType: KClass<T>): T? = findServices(serviceType).firstOrNull()

    override fun <T : Service> findServices(serviceType: KClass<T>): List<T> =
        services.filter { serviceType.isInstance(it) }.map { serviceType.java.cast(it) }

    override fun close() {
        services.forEach { runCatching { it.close() } }
        container.close()
    }

    /** A publication profile, e.g. EPUB or PDF. */
    @JvmInline
    public value class Profile(public val uri: String) {
        public companion object {
            public val EPUB: Profile = Profile("https://readium.org/webpub-manifest/profiles/epub")
            public val PDF: Profile = Profile("https://readium.org/webpub-manifest/profiles/pdf")
            public val AUDIOBOOK: Profile = Profile("https://readium.org/webpub-manifest/profiles/audiobook")
            public val DIVINA: Profile = Profile("https://readium.org/webpub-manifest/profiles/divina")
            public val TEXT: Profile = Profile("https://readium.org/webpub-manifest/profiles/text")
            public val TXT: Profile get() = TEXT
        }
    }

    /** A service attached to a publication, found with [findService]. */
    public interface Service : Closeable {
        /** What a service factory gets: the manifest, the resources and the publication's services. */
        public open class Context(
            public val manifest: Manifest,
            public val container: Container<Resource>,
            public val services: PublicationServicesHolder,
        )

        override fun close() {}
    }

    /** Builds the services of a publication from their factories, keyed by service type. */
    public class ServicesBuilder(
        content: ((Service.Context) -> Service?)? = null,
        cover: ((Service.Context) -> Service?)? = null,
        locator: ((Service.Context) -> Service?)? = null,
        positions: ((Service.Context) -> Service?)? = null,
        search: ((Service.Context) -> Service?)? = null,
    ) {
        /** Context given to factories; same fields as [Service.Context]. */
        public class Context(manifest: Manifest, container: Container<Resource>, services: PublicationServicesHolder) :
            Service.Context(manifest, container, services)

        private val factories: MutableMap<String, (Service.Context) -> Service?> = linkedMapOf()

        init {
            content?.let { factories["content"] = it }
            cover?.let { factories["cover"] = it }
            locator?.let { factories["locator"] = it }
            positions?.let { factories["positions"] = it }
            search?.let { factories["search"] = it }
        }

        /** Sets (or removes, with null) the factory of [serviceType]. */
        public fun <T : Service> set(serviceType: KClass<T>, factory: ((Service.Context) -> T?)?) {
            val key = serviceType.java.name
            if (factory == null) factories.remove(key) else factories[key] = factory
        }

        public fun <T : Service> remove(serviceType: KClass<T>) { factories.remove(serviceType.java.name) }

        internal fun build(context: Service.Context): List<Service> = factories.values.mapNotNull { it(context) }
    }

    /** Parts of a publication being built, which a parser hands over and callers may adjust. */
    public class Builder(
        public var manifest: Manifest,
        public var container: Container<Resource>,
        public var servicesBuilder: ServicesBuilder = ServicesBuilder(),
    ) {
        public fun build(): Publication = Publication(manifest, container, servicesBuilder)
    }
}
