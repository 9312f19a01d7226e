package app.reddot

import com.solviria.mid.commonbiz.reddot.RedDotRegistrar as RedDotRegistry

/**
 * Registers the app's own red dots (RedDotManagerInitTask runs it before the reader's
 * reddot.RedDotRegistrar). No screen of the app outside the reader reads or clicks a red dot id,
 * so the app's tree has no nodes of its own.
 */
class ReddotRegistrar {
    fun registerReddots(registry: RedDotRegistry) {
    }
}
