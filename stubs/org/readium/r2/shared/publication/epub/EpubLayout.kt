// Stand-in for the Readium toolkit (not served by any registry): written from this project's callers; EPUB rendition layout (fixed or reflowable).
package org.readium.r2.shared.publication.epub

public enum class EpubLayout(public val value: String) {
    FIXED("fixed"), REFLOWABLE("reflowable");

    public companion object {
        public operator fun invoke(value: String?): EpubLayout? = entries.firstOrNull { it.value == value }
    }
}
