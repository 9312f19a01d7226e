/*
 * Plain set of seven named results, with no fields or behaviour.
 */
package com.zenvivo.customSynthesize.library.chunk;

public enum PacketNavigationResult {
    PLAYING,
    WAITING_NEXT_PACKET,
    WAITING_PREVIOUS_PACKET,
    NEED_NEXT_CONTENT,
    NEED_PREVIOUS_CONTENT,
    NO_ACTIVE_PACKET,
    ERROR
}
