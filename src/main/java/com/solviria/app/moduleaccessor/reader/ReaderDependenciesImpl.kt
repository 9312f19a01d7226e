/*
 * Supplies the Reader module's dependencies by exposing the injected communicators under the
 * ReaderDependencies repository interfaces and by routing TTS checks to the accessor's
 * repositories. The repository properties are plain getters with no caching or wrapping, so each
 * read returns the communicator that was passed to the constructor. TTS readiness goes through
 * AccountAuthCoordinator, while the two entitlement checks call entitlementsRepository and return
 * its Result untouched, logging before and after the call.
 */
package com.solviria.app.moduleaccessor.reader

import android.app.Activity
import com.solviria.app.core.model.Result
import com.solviria.app.data.rn.navigation.AccountAuthCoordinator
import app.log.ReaderLogger
import com.solviria.app.moduleaccessor.reader.communicator.AppConfigCommunicator
import com.solviria.app.moduleaccessor.reader.communicator.ConversationCommunicator
import com.solviria.app.moduleaccessor.reader.communicator.ReadingStatCommunicator
import com.solviria.app.moduleaccessor.reader.share.ShareCommunicator
import app.reader.service.ReaderBookmarkRepository
import app.reader.service.ColorModeListener
import app.reader.service.HighlightRepository
import app.reader.service.ReaderBookRepository
import app.reader.service.ReaderConversationRepository
import app.reader.service.ReaderDependencies
import app.reader.service.ReadingRecordService
import app.reader.service.ShareRepository

/**
 * ReaderDependencies 实现：聚合各 Communicator 供 Reader 模块注入
 */
internal class ReaderDependenciesImpl(
    private val accessor: ReaderModuleAccessor,
    private val bookCommunicator: BookCommunicator,
    private val noteCommunicator: ReaderModuleAccessorNoteCommunicator,
    private val bookmarkCommunicator: BookmarkCommunicator,
    private val conversationCommunicator: ConversationCommunicator,
    private val shareCommunicator: ShareCommunicator,
    private val appConfigCommunicator: AppConfigCommunicator,
    private val readingStatCommunicator: ReadingStatCommunicator
) : ReaderDependencies {
    /**
     * Each communicator serves directly as the Reader-side interface, so it must implement that
     * interface; for example, noteCommunicator acts as the HighlightRepository.
     */
    override val highlightRepository: HighlightRepository get() = noteCommunicator
    override val readingIntervalRepository: ReadingRecordService get() = readingStatCommunicator
    override val bookmarkRepository: ReaderBookmarkRepository get() = bookmarkCommunicator
    override val colorModeListener: ColorModeListener get() = appConfigCommunicator
    override val conversationRepository: ReaderConversationRepository get() = conversationCommunicator
    override val bookRepository: ReaderBookRepository get() = bookCommunicator
    override val shareRepository: ShareRepository get() = shareCommunicator

    override fun ensureTtsReady(activity: Activity, onReady: () -> Unit) {
        // onReady is handed to requestQa as it is; AccountAuthCoordinator, using the accessor's
        // userRepository, decides whether and when it runs.
        AccountAuthCoordinator.requestQa(activity, accessor.userRepository, onReady = onReady)
    }

    override suspend fun isMultiEmotionTtsValid(forceRefresh: Boolean): Result<Boolean> {
        ReaderLogger.debug("ReaderModuleAccessor", "isMultiEmotionTtsValid: forceRefresh=$forceRefresh")
        // forceRefresh passes straight through, and the Result, whether success or failure, is
        // logged and returned unchanged.
        val result = accessor.entitlementsRepository.isMultiEmotionTtsValid(forceRefresh)
        ReaderLogger.debug("ReaderModuleAccessor", "isMultiEmotionTtsValid result=$result")
        return result
    }

    override suspend fun isMultiRoleTtsValid(forceRefresh: Boolean): Result<Boolean> {
        ReaderLogger.debug("ReaderModuleAccessor", "isMultiRoleTtsValid: forceRefresh=$forceRefresh")
        // Follows the same pattern as the emotion check, against the multi-role entitlement.
        val result = accessor.entitlementsRepository.isMultiRoleTtsValid(forceRefresh)
        ReaderLogger.debug("ReaderModuleAccessor", "isMultiRoleTtsValid result=$result")
        return result
    }
}
