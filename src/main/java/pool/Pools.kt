package pool

/** Object pools that make a new instance through their factory when none is free. */
object Pools {
    interface Factory<T> {
        fun create(): T
    }

    /** Unbounded: every released instance is kept for the next acquire. */
    class Pool<T> internal constructor(private val factory: Factory<T>) {
        private val free = ArrayDeque<T>()

        @Synchronized
        fun acquire(): T = free.removeLastOrNull() ?: factory.create()

        @Synchronized
        fun release(instance: T) {
            free.addLast(instance)
        }
    }

    fun <T> create(factory: Factory<T>): Pool<T> = Pool(factory)
}
