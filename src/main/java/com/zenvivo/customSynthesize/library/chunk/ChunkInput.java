package com.zenvivo.customSynthesize.library.chunk;

/**
 * Text to synthesize plus its language. A null language becomes an empty string and null defaults
 * become DEFAULT.
 */
public class ChunkInput {
    private final String text;
    private final String language;
    private final ChunkDefaults defaults;

    /**
     * Uses the shared DEFAULT defaults.
     */
    public ChunkInput(String text, String language) {
        this(text, language, ChunkDefaults.DEFAULT);
    }

    public String getText() {
        return text;
    }

    /** The unit id: callers build a ChunkInput as (unit id, text), so it is the first value. */
    public String getId() {
        return text;
    }

    public String getLanguage() {
        return language;
    }

    public ChunkInput(String text, String language, ChunkDefaults defaults) {
        this.text = text;
        this.language = language == null ? "" : language;
        this.defaults = defaults == null ? ChunkDefaults.DEFAULT : defaults;
    }
}
