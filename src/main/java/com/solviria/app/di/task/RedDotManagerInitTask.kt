/*
 * Startup initializer that backs RedDotManager with DataStore storage on the app_reddot store. It
 * then fetches the manager's registrar and has two registrar classes register their red-dot nodes
 * on it. The manager is initialized before its registrar is requested.
 */
package com.solviria.app.di.task

import android.content.Context
import app.log.ReaderLogger
import app.reddot.ReddotRegistrar
import reddot.RedDotRegistrar
import com.solviria.mid.commonbiz.reddot.RedDotManager
import com.solviria.mid.commonbiz.reddot.storage.DataStoreRedDotStorage
import startup.ContextInitializer

/**
 * RedDotManager 初始化任务
 * 初始化红点管理器并注册红点节点
 */
class RedDotManagerInitTask : ContextInitializer {

    override fun initialize(context: Context) {
        // 初始化 RedDotManager
        val storage = DataStoreRedDotStorage(context.appRedDotDataStore)
        RedDotManager.initialize(storage)

        val registrar = RedDotManager.getRegistrar()

        // These two classes come from different packages, app.reddot and reddot, and both fill the
        // same registrar, one after the other.
        ReddotRegistrar().registerReddots(registrar)
        RedDotRegistrar().registerReaderDots(registrar)

        ReaderLogger.debug("RedDotManagerInitTask", "RedDotManager initialized")
    }

    companion object
}
