/*
 * Holds six @Volatile integer states, so a write on one thread is visible to readers on others;
 * only nextState is writable from outside.
 */
package app.header.config

object RuntimeState {
    @Volatile
    var previousState: Int = 0
        private set
    @Volatile
    var currentState: Int = 1
        private set
    @Volatile
    var nextState: Int = 0
    @Volatile
    var targetState: Int = 0
        private set
    @Volatile
    var pendingState: Int = 2
        private set
    @Volatile
    var lastState: Int = 2
        private set
}
