/*
 * Resyncs books when the app comes back from the background. On a non-first foreground event it
 * reads the login state, and for a logged-in user only it syncs the book list and then all group
 * lists.
 */
package com.solviria.app.di.lifecycle

import com.solviria.app.data.repository.book.IBookRepository
import com.solviria.app.data.repository.user.IUserRepository
import app.log.ReaderLogger
import lifecycle.LifecycleTask

/**
 * 书籍同步生命周期任务
 *
 * - 前台（应用从后台返回）且已登录时：同步书籍列表和分组列表
 */
class BookSyncTask(
    private val userRepository: IUserRepository,
    private val bookRepository: IBookRepository,
) : LifecycleTask {

    companion object {
        private const val TAG = "BookSyncTask"
    }

    override fun handleForeground(isFirstForeground: Boolean) {
        ReaderLogger.info(TAG, "handleForeground: isFirstForeground=$isFirstForeground")
        // A cold start (first foreground) is skipped, so no sync is started here at that point.
        if (!isFirstForeground) {
            val isLoggedIn = userRepository.loginInfo.isLoggedIn
            ReaderLogger.info(TAG, "handleForeground: isLoggedIn=$isLoggedIn")
            if (isLoggedIn) {
                bookRepository.manualSyncBookList()
                bookRepository.syncAllGroupList()
            }
        }
    }

    override fun handleBackground() {
        // 不处理后台
    }
}
