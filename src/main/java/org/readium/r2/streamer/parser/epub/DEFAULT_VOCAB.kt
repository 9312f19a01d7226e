package org.readium.r2.streamer.parser.epub

// Default vocabulary IRIs for unprefixed EPUB package properties.
internal enum class DEFAULT_VOCAB(val iri: String) {
    /**
     * Each IRI ends in "#" so a bare property name can be appended to form the full property IRI.
     */
    META("http://idpf.org/epub/vocab/package/meta/#"),
    LINK("http://idpf.org/epub/vocab/package/link/#"),
    ITEM("http://idpf.org/epub/vocab/package/item/#"),
    ITEMREF("http://idpf.org/epub/vocab/package/itemref/#"),
    TYPE("http://idpf.org/epub/vocab/structure/#")
}
