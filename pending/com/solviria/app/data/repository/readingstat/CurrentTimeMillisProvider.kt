package com.solviria.app.data.repository.readingstat

/**
 * Wall-clock source in epoch milliseconds, usable wherever a () -> Long clock is expected.
 */
private object CurrentTimeMillisProvider : () -> Long {
    override fun invoke(): Long {
        return System.currentTimeMillis()
    }
}
