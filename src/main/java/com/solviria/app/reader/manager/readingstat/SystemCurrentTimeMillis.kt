/*
 * Wraps System.currentTimeMillis as a () -> Long function object.
 */
package com.solviria.app.reader.manager.readingstat

private object SystemCurrentTimeMillis : () -> Long {

    override fun invoke(): Long {
        return System.currentTimeMillis()
    }
}
