/*
 * Resolves storage roots for subclasses and falls back to internal storage whenever the external
 * directory is null. ensureDir builds nested subdirectories on demand.
 */
package storage.dirs

import android.content.Context
import java.io.File

/**
 * 基础目录工具类
 * 统一管理内部/外部存储路径
 */
abstract class BaseDirectories {
    
    /**
     * 获取外部缓存目录（降级到内部缓存）
     */
    protected fun externalCacheDir(context: Context): File {
        val dir = context.externalCacheDir
        
        return dir ?: internalCacheDir(context)
    }

    /**
     * 获取外部文件目录（降级到内部文件）
     */
    protected fun externalFilesDir(context: Context): File {
        val dir = context.getExternalFilesDir(null)

        return dir ?: internalFilesDir(context)
    }

    /**
     * 获取内部缓存目录
     */
    protected fun internalCacheDir(context: Context): File {

        return context.cacheDir
    }

    /**
     * 获取内部文件目录
     */
    protected fun internalFilesDir(context: Context): File {

        return context.filesDir
    }

    /**
     * Returns the child File whether or not mkdirs succeeds, and leaves an existing path
     * untouched.
     */
    protected fun File.ensureDir(path: String): File {
        val dir = File(this, path)
        if (!dir.exists()) {
            dir.mkdirs()
        }

        return dir
    }
}
