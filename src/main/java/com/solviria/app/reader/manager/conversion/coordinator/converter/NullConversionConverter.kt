/*
 * Provides a ConversionStrategy that does nothing: starting has no effect, no progress is restored
 * or completed, and status observation emits nothing.
 */
package com.solviria.app.reader.manager.conversion.coordinator.converter

import android.net.Uri
import book.transfer.ConversionStage
import app.model.ConversionState
import com.solviria.app.reader.data.network.api.EpubConversionStatus
import com.solviria.app.reader.manager.conversion.model.ConversionUploadMessage
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow

object NullConversionConverter : ConversionStrategy {
    override val uploadMessage = ConversionUploadMessage.Book

    override suspend fun startConversion(uri: Uri) {
        // NoOp
    }


    /**
     * Null means there is no progress to restore, whatever the remote status.
     */
    override suspend fun restoreInitialProgress(uri: Uri, remoteStatus: EpubConversionStatus): Int? = null

    /**
     * Ignores the value; any progress maps to Idle.
     */
    override fun createProgress(progress: Int): ConversionStage.Idle = ConversionStage.Idle

    /**
     * Completes at once without emitting, so collectors finish immediately.
     */
    override fun observeStatus(
        bookId: String,
        initialProgress: Int,
    ): Flow<ConversionState> = emptyFlow()

    override fun createFullProgress(): ConversionStage? = null
}
