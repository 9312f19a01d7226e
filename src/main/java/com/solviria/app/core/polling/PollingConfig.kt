/*
 * Timing and limit settings for BasePoller; times are milliseconds passed to delay.
 */
package com.solviria.app.core.polling

data class PollingConfig(
    val initialDelay: Long = 0,
    val interval: Long = 3000,
    val maxAttempts: Int = -1,
    val useExponentialBackoff: Boolean = false,
    val maxInterval: Long = 30000
)
