/*
 * Implements CacheDirectories by forwarding each lookup to the container's directoryProvider with
 * a business type chosen per directory kind. The returned File comes straight from getBusinessDir,
 * which is handed the caller's context.
 */
package com.solviria.app.di

import android.content.Context
import com.solviria.app.core.dir.DirType
import app.log.ReaderLogger
import app.storage.ApkType
import app.storage.BookCoverType
import app.storage.BookType2
import app.storage.CacheDirectories
import java.io.File

/**
 * 缓存目录提供
 */
class DirectoryProvider internal constructor(
    private val container: AppContainer
) : CacheDirectories {

    override fun getApkDir(context: Context): File = container.directoryProvider.getBusinessDir(context, ApkType.instance)

    /**
     * This is the only getter that passes an explicit DirType.CACHE, where the others rely on
     * getBusinessDir's default. It also logs the resolved directory before returning it.
     */
    override fun getBookCoverDir(context: Context): File {
        val bookDir = container.directoryProvider.getBusinessDir(
            context = context,
            business = ApkType.instance,
            dirType = DirType.CACHE
        )
        ReaderLogger.debug(container.logTag, "getApkDownloadDir: apkDownloadDir=$bookDir")
        return bookDir
    }

    override fun getCoverDirectory(context: Context): File = container.directoryProvider.getBusinessDir(context, BookCoverType.instance)

    override fun getBookDir(context: Context): File = container.directoryProvider.getBusinessDir(context, BookType2.instance)
}
