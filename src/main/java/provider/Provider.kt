package provider

/** A value handed out only when asked (read on each call, so it is always the current one). */
typealias Provider<T> = () -> T
