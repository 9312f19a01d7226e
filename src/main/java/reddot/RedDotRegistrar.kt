/*
 * Registers the reader's red-dot paths as a tree, each paired with its parent path, with reader as
 * the root whose parent is null.
 */
package reddot

import com.solviria.mid.commonbiz.reddot.RedDotRegistrar as RedDotRegistry

class RedDotRegistrar {
    fun registerReaderDots(registry: RedDotRegistry) {
        registry.register("reader", null)
        registry.register("reader/bottom_menu", "reader")
        registry.register("reader/bottom_menu/avatar", "reader/bottom_menu")
        registry.register("reader/bottom_menu/speed", "reader/bottom_menu")
        registry.register("reader/bottom_menu/offline_tts_entry", "reader/bottom_menu")
        // The offline TTS tab sits under the offline TTS entry, three levels below reader.
        registry.register("reader/offline_tts_tab", "reader/bottom_menu/offline_tts_entry")
    }
}
