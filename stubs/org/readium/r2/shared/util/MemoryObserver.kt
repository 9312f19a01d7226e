// Stand-in for the Readium toolkit (not served by any registry): written from this project's callers; receives memory-pressure notices (ComponentCallbacks2 levels).
package org.readium.r2.shared.util

public interface MemoryObserver {
    public enum class Level { Moderate, Low, Critical }
    public fun onTrimMemory(level: Level) {}
}
