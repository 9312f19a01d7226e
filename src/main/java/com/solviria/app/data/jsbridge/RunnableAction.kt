/*
 * Adapts a Kotlin lambda to Runnable; run simply invokes it.
 */
package com.solviria.app.data.jsbridge

class RunnableAction(private val action: () -> Unit) : Runnable {
    override fun run() = action()
}
