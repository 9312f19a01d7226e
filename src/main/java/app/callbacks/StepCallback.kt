/*
 * A plain interface with one run method; since it is not a fun interface, Kotlin callers implement
 * it with an object expression.
 */
package app.callbacks

interface StepCallback {
    fun run()
}
