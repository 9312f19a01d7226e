/*
 * States of a chunk task; ChunkSocketClient sets SENDING, RECEIVING and FAILED.
 */
package com.zenvivo.customSynthesize.library.chunk;

public enum ChunkState {
    PENDING,
    SENDING,
    RECEIVING,
    READY,
    FAILED
}
