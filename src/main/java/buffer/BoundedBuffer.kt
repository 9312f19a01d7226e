/*
 * Keeps the latest maxSize elements in insertion order, evicting the oldest on overflow; every
 * access holds one lock, and snapshot returns a copy.
 */
package buffer

class BoundedBuffer<T>(
    private val maxSize: Int
) {
    private val items = ArrayDeque<T>()
    private val lock = Any()

    fun add(element: T) {
        synchronized(lock) {
            if (items.size >= maxSize) {
                // 超过最大容量时，丢弃最老的一条记录
                items.removeFirst()
            }
            items.addLast(element)
        }
    }

    fun snapshot(): List<T> = synchronized(lock) {
        items.toList()
    }

    override fun toString(): String {
        return synchronized(lock) {  items.toString() }
    }
}
