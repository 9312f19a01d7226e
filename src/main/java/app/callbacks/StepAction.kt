/*
 * A single-method fun interface, so a Kotlin lambda can be passed wherever a StepAction is
 * expected.
 */
package app.callbacks

fun interface StepAction {

    fun run()
}
