package startup

/**
 * A step of the start chain: the container keeps its steps in a list of Initializer and runs each
 * by its kind (ContextInitializer blocking, ContextSuspendInitializer suspending).
 */
interface Initializer
