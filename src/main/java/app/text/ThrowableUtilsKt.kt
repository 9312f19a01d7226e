/*
 * A no-op extension that a catch block can call on a caught throwable to leave it unhandled.
 */
package app.text

fun Throwable.ignore() {}
