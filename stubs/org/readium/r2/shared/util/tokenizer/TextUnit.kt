// Stand-in for the Readium toolkit (not served by any registry): written from this project's callers; the unit a text tokenizer splits by.
package org.readium.r2.shared.util.tokenizer

public enum class TextUnit { Character, Word, Sentence, Paragraph }
