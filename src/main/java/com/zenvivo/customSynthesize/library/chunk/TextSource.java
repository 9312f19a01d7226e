/*
 * Holds one input batch: its id, units, plain text, SSML, attributes and input mode, which
 * ChunkAssembler reads through ChunkSendTextManager.getBatch. The constructor replaces each null
 * argument with an empty value or PLAIN_TEXT, so no getter returns null. The units list is copied
 * and then made unmodifiable. The attributes are only wrapped, so later changes to the caller's
 * map still show through.
 */
package com.zenvivo.customSynthesize.library.chunk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class TextSource {
    private final String id;
    private final InputMode mode;
    private final Map<String, String> attributes;
    private final String text;
    private final String ssml;
    private final List<ChunkInput> units;

    public TextSource(String id, List<ChunkInput> units, String text, String ssml, Map<String, String> attributes, InputMode mode) {
        this.id = id == null ? "" : id;
        this.units = units == null ? Collections.emptyList() : Collections.unmodifiableList(new ArrayList<>(units));
        this.text = text == null ? "" : text;
        this.ssml = ssml == null ? "" : ssml;
        this.attributes = attributes == null ? Collections.emptyMap() : Collections.unmodifiableMap(attributes);
        this.mode = mode == null ? InputMode.PLAIN_TEXT : mode;
    }

    public String getId() {
        return id;
    }

    public InputMode getMode() {
        return mode;
    }

    public Map<String, String> getAttributes() {
        return attributes;
    }

    public String getText() {
        return text;
    }

    public String getSsml() {
        return ssml;
    }

    public List<ChunkInput> getUnits() {
        return units;
    }
}
