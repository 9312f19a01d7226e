package inject

/** Hands out an instance only when asked, so the receiver decides when it is created. */
fun interface Provider<T> {
    fun get(): T
}
