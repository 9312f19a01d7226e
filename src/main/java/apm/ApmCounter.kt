package apm

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

/** The monitor's own counters (e.g. logs lost after failed uploads), by key. */
object ApmCounter {
    private val counters = ConcurrentHashMap<String, AtomicLong>()

    fun increase(key: String, delta: Int) {
        counters.getOrPut(key) { AtomicLong() }.addAndGet(delta.toLong())
    }

    fun get(key: String): Long = counters[key]?.get() ?: 0L
}
