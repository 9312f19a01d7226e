/*
 * Single-method callback that is handed a PacketNavigationResult.
 */
package com.zenvivo.customSynthesize.library.chunk;

public interface PacketNavigationListener {
    void onResult(PacketNavigationResult result);
}
