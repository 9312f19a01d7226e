/*
 * Chooses between the legacy per-utterance path and chunked synthesis.
 */
package com.zenvivo.customSynthesize.library.config;

public enum SynthesizeMode {
    LEGACY_UTTERANCE,
    CHUNK
}
