package startup

/**
 * Base of the context initializers: an Initializer the start chain runs in registration order.
 */
interface ProgressScope : Initializer
