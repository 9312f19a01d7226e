/*
 * Implements the reader's ShareRepository on top of the app's share and user repositories. The
 * user's VVIP status decides whether sharing is available, both as a flow and as a one-off check.
 * The sensitivity check and share creation each send a single-book list to the share repository.
 */
package com.solviria.app.moduleaccessor.reader.share

import com.solviria.app.core.model.Result
import com.solviria.app.data.model.dto.request.share.SensitiveBookRequest
import com.solviria.app.data.repository.share.IShareRepository
import com.solviria.app.data.repository.user.IUserRepository
import com.solviria.app.reader.data.model.share.ShareInfo
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import app.reader.service.ShareRepository

class ShareCommunicator(
    private val shareRepository: IShareRepository,
    private val userRepository: IUserRepository
) : ShareRepository {

    // Emits whether the current user is VVIP, only when that changes
    override val vipFlow: Flow<Boolean> =
        userRepository.userInfoFlow.map { it?.isVVIP == true }.distinctUntilChanged()

    /**
     * Null user info counts as not VVIP, so sharing is off until user info is loaded.
     */
    override fun isShareEnabled(): Boolean = userRepository.userInfo?.isVVIP == true

    // True only when the check succeeds and reports this book with its compliance status set
    override suspend fun isBookSensitive(bookId: String, title: String): Boolean {
        // Checks only this one book.
        val result = shareRepository.sensitiveCheck(listOf(SensitiveBookRequest(bookId, title)))
        // A failed result returns false, the same as a book that is not sensitive, so callers
        // cannot tell the two cases apart.
        return result is Result.Success && result.data.any { it.bookId == bookId && it.complianceStatus }
    }

    /**
     * Wraps bookId in a one-element list and returns the repository's Result unchanged, including
     * failures.
     */
    override suspend fun getShareInfo(bookId: String): Result<ShareInfo> =
        shareRepository.createShare(listOf(bookId))
}
