package app.reader.service

import android.app.Activity
import com.solviria.app.core.model.Result

/**
 * What the reader module needs from the app: its repositories and the checks that gate TTS
 * features (the app's moduleaccessor implements it and hands it to Reader.setMediaController).
 */
interface ReaderDependencies {
    val highlightRepository: HighlightRepository
    val readingIntervalRepository: ReadingRecordService
    val bookmarkRepository: ReaderBookmarkRepository
    val colorModeListener: ColorModeListener
    val conversationRepository: ReaderConversationRepository
    val bookRepository: ReaderBookRepository
    val shareRepository: ShareRepository

    /** Runs [onReady] once the TTS prerequisites (login, offline models) are met. */
    fun ensureTtsReady(activity: Activity, onReady: () -> Unit)

    suspend fun isMultiEmotionTtsValid(forceRefresh: Boolean): Result<Boolean>

    suspend fun isMultiRoleTtsValid(forceRefresh: Boolean): Result<Boolean>
}
