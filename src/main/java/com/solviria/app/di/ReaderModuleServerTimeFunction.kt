/*
 * Adapts the server time repository into a function returning the current server time in
 * milliseconds on each call.
 */
package com.solviria.app.di

import com.solviria.app.data.repository.time.IServerTimeRepository

class ReaderModuleServerTimeFunction(private val receiver: IServerTimeRepository) : () -> Long {
    override operator fun invoke(): Long{
        return receiver.currentServerTimeMillis()
    }
}
