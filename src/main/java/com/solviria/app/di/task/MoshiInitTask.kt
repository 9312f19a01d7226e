/*
 * Startup initializer that registers a BookSourceJsonAdapter with the shared MoshiProvider and
 * then logs a debug line; the Context argument is not used.
 */
package com.solviria.app.di.task

import android.content.Context
import app.log.ReaderLogger
import com.solviria.app.core.utils.MoshiProvider
import com.solviria.app.data.model.domain.book.BookSourceJsonAdapter
import startup.ContextInitializer

/**
 * Moshi 实例初始化任务
 */
class MoshiInitTask : ContextInitializer {

    override fun initialize(context: Context) {
        MoshiProvider.addAdapter(BookSourceJsonAdapter())
        ReaderLogger.debug( "MoshiInitTask", "Moshi initialized")
    }

    companion object
}
