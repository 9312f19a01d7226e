package app.reader.service

import com.solviria.app.core.model.Result
import com.solviria.app.reader.data.model.share.ShareInfo
import kotlinx.coroutines.flow.Flow

/** Book sharing from the reader (open to VVIP users, after a sensitivity check). */
interface ShareRepository {
    val vipFlow: Flow<Boolean>

    fun isShareEnabled(): Boolean

    suspend fun isBookSensitive(bookId: String, title: String): Boolean

    suspend fun getShareInfo(bookId: String): Result<ShareInfo>
}
