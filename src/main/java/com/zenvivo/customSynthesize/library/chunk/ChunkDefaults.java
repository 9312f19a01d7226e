/*
 * Shared default instance that ChunkInput falls back to when given none.
 */
package com.zenvivo.customSynthesize.library.chunk;

public class ChunkDefaults {
    public static final ChunkDefaults DEFAULT = new ChunkDefaults();
}
