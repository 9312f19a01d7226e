/*
 * Immutable endpoint and payload pair for a request to send; a null for either becomes an empty
 * string, so the getters never return null.
 */
package com.zenvivo.customSynthesize.library.chunk;

public class ChunkRequest {
    private final String endpoint;
    private final String payload;

    public ChunkRequest(String endpoint, String payload) {
        this.endpoint = endpoint == null ? "" : endpoint;
        this.payload = payload == null ? "" : payload;
    }

    public String getEndpoint() {
        return endpoint;
    }

    public String getPayload() {
        return payload;
    }
}
