/*
 * Application base class that does its setup only in the main process, the one whose name equals
 * the package name. There it stores itself as the companion instance, asks the subclass for a
 * container, initializes that container with the application context, and only then assigns it to
 * baseAppContainer. In any other process onCreate returns right after super.onCreate. Then
 * instance and baseAppContainer stay unset, and reading either one throws.
 */
package com.solviria.app.core.base.app

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.os.Build
import android.os.Process
import androidx.multidex.MultiDexApplication
import com.solviria.app.core.base.di.BaseAppContainer
import com.solviria.app.core.base.di.DiContainer

/**
 * app基础应用，完成如下功能：
 * 1. 加载指定的dex文件（默认）
 * 2. 创建基础容器
 */
abstract class BaseApp : MultiDexApplication() {
    
    // 应用的基础容器，在主进程的 onCreate 中创建并初始化
    lateinit var baseAppContainer: DiContainer

    /** The container under the name its callers read. */
    val container: DiContainer get() = baseAppContainer

    private fun isMainProcess(): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return Application.getProcessName() == packageName
        }
        // Before API 28 the current process is found by matching this pid among the running
        // processes. If the service or the matching entry is missing, the process is treated as
        // the main one.
        val am = getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager ?: return true
        val pid = Process.myPid()
        val processInfo = am.runningAppProcesses?.find { it.pid == pid } ?: return true
        return processInfo.processName == packageName
    }

    final override fun onCreate() {
        super.onCreate()

        if (!isMainProcess()) {
            return
        }

        instance = this
        val container = createContainer(instance)
        container.init(instance.applicationContext)
        baseAppContainer = container
    }

    /**
     * @param instance 当前应用实例
     * @return BaseAppContainer
     */
    protected abstract fun createContainer(instance: BaseApp): BaseAppContainer

    companion object {
        /**
         * base app 单实例引用
         */
        lateinit var instance: BaseApp
            private set

        /**
         * 获取base app 单实例引用
         */
        @JvmName("requireInstance")
        fun getInstance(): BaseApp {
            return instance
        }
    }

}
