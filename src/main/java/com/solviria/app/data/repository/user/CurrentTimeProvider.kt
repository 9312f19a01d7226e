/*
 * Returns the wall-clock time in epoch milliseconds as a plain function value.
 */
package com.solviria.app.data.repository.user

private object CurrentTimeProvider : () -> Long {
    override fun invoke(): Long = System.currentTimeMillis()
}
