/*
 * Declares the data operations of the clone-voice feature. It covers the observable voice list,
 * sample languages and texts, file submission as a stream of states, recording control with its
 * state and amplitude streams, and reading audio metadata. It also covers saving, editing,
 * deleting, fetching and downloading voices. Writes return Result wrappers, while single lookups
 * return nullable values.
 */
package com.solviria.feature.valnetro.impl.data.repository.clone

import android.content.Context
import android.net.Uri
import app.audio.recorder.AudioRecorderConfig
import com.solviria.app.core.handler.download.IDownloader
import com.solviria.app.core.model.Result
import com.solviria.app.core.utils.UriMetadata
import com.solviria.feature.valnetro.api.model.CloneVoice
import com.solviria.feature.valnetro.impl.data.datasource.local.recorder.AudioRecorderException
import com.solviria.feature.valnetro.impl.data.model.domain.SampleLanguage
import com.solviria.feature.valnetro.impl.data.model.domain.VoiceSubmitProcessState
import com.solviria.feature.valnetro.impl.data.model.dto.request.EditCloneVoiceRequest
import com.solviria.feature.valnetro.impl.data.model.dto.request.SaveCloneVoiceRequest
import java.io.File
import java.io.IOException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

interface ValneTroDataSource {
    /**
     * A StateFlow always holds a current list, so collectors get a value at once.
     */
    fun observeCloneVoices(): StateFlow<List<CloneVoice>>
    suspend fun getSampleLanguages(): List<SampleLanguage>
    suspend fun getDefaultSampleLanguage(): SampleLanguage?
    suspend fun getSampleText(languageTag: String): String?
    suspend fun createCloneTask(metadata: UriMetadata): Result<String?>
    /**
     * Suspending as well as returning a Flow means setup may run before the flow is handed back.
     */
    suspend fun submitCloneSampleFile(filePath: String): Flow<VoiceSubmitProcessState>
    fun canCreateCloneVoice(maxCloneVoice: Int): Boolean
    fun setKeepAlive(alive: Boolean)
    @Throws(AudioRecorderException::class, IOException::class)
    fun startRecording(config: AudioRecorderConfig)
    fun stopRecording()
    fun observeRecordingState(): StateFlow<Boolean>
    fun observeAmplitude(): Flow<Float>
    fun getRecordingFile(): File
    /**
     * Returns a function rather than a string, so the URL is read each time it is invoked.
     */
    fun getWebUrl(): () -> String
    suspend fun readAudioMetadata(context: Context, uri: Uri): UriMetadata
    suspend fun saveCloneVoice(request: SaveCloneVoiceRequest): Result<Unit>
    suspend fun editCloneVoice(request: EditCloneVoiceRequest): Result<Unit>
    suspend fun deleteCloneVoice(voiceId: String): Result<Unit>
    suspend fun getCloneVoice(voiceId: String): CloneVoice?
    fun downloadCloneVoice(voiceId: String, url: String): Flow<IDownloader.DownloadEvent>
    /**
     * Returns a predicate that callers apply to CloneVoice values.
     */
    fun getVoiceFilter(): (CloneVoice) -> Boolean
    /**
     * The waveform of an audio file as [count] levels from 0 to 100; empty when it cannot be read.
     */
    suspend fun extractWaveAmplitudes(path: String, count: Int): List<Int>
}
