package com.solviria.reader.nativ.epublib.domain;

/**
 * Role of a creator or contributor of a book, by its MARC relator code (the opf:role attribute).
 */
public enum Relator {
    AUTHOR("aut", "Author"),
    BOOK_PRODUCER("bkp", "Book producer"),
    CONTRIBUTOR("ctb", "Contributor"),
    EDITOR("edt", "Editor"),
    ILLUSTRATOR("ill", "Illustrator"),
    NARRATOR("nrt", "Narrator"),
    PUBLISHER("pbl", "Publisher"),
    TRANSLATOR("trl", "Translator");

    private final String code;
    private final String name;

    Relator(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    /** The relator with this code (case-insensitive), or null for an unknown code. */
    public static Relator byCode(String code) {
        for (Relator relator : values()) {
            if (relator.code.equalsIgnoreCase(code)) {
                return relator;
            }
        }
        return null;
    }
}
