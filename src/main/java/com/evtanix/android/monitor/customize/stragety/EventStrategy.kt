package com.evtanix.android.monitor.customize.stragety

/**
 * A monitor plugin's strategy (written from its callers): whether the plugin's monitoring is on.
 */
interface EventStrategy {
    fun isOpen(): Boolean
}
