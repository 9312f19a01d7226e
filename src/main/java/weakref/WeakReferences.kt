package weakref

import java.lang.ref.WeakReference

/** True when this reference still points at exactly [value]. */
fun <T> WeakReference<T>.holds(value: T): Boolean = get() === value
