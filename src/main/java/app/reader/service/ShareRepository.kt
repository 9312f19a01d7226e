package app.reader.service

import com.solviria.app.core.model.Result
import com.solviria.app.reader.data.model.share.ShareInfo
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf

/** Book sharing from the reader (open to VVIP users, after a sensitivity check). */
interface ShareRepository {
    val vipFlow: Flow<Boolean>

    fun isShareEnabled(): Boolean

    /** Whether sharing is enabled, as a flow (the current value; implementations may keep it live). */
    fun observeShareState(): Flow<Boolean> = flowOf(isShareEnabled())

    suspend fun isBookSensitive(bookId: String, title: String): Boolean

    suspend fun getShareInfo(bookId: String): Result<ShareInfo>
}
