package util

inline fun <T> MutableCollection<T>.addIfNotNull(element: T?) {
    if (element != null) {
        add(element)
    }
}

private fun initialCapacity(expectedSize: Int): Int =
    if (expectedSize < 3) 3 else (expectedSize + expectedSize / 3 + 1)

inline fun <T> ArrayList<T>.optimizeReadOnlyList(): List<T> =
    when (size) {
        0 -> emptyList()
        1 -> listOf(get(0))
        else -> apply { trimToSize() }
    }

inline fun <K> Iterable<K>.withIndexMap(): Map<K, Int> {
    val result = mutableMapOf<K, Int>()
    for ((index, element) in withIndex()) {
        result[element] = index
    }

    return result
}

/**
 * Returns a new HashMap optimized for expectedSize entries and without resizing.
 */
fun <K, V> createHashMap(expectedSize: Int): HashMap<K, V> =
    HashMap(initialCapacity(expectedSize))

/**
 * Returns a new HashSet optimized for expectedSize entries and without resizing.
 */
fun <E> createHashSet(expectedSize: Int): HashSet<E> =
    HashSet(initialCapacity(expectedSize))

/**
 * Returns a new LinkedHashSet optimized for expectedSize entries and without resizing.
 */
fun <E> createLinkedHashSet(expectedSize: Int): LinkedHashSet<E> =
    LinkedHashSet(initialCapacity(expectedSize))
