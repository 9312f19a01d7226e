/*
 * Manages cloned voices: it records microphone audio to a WAV file, imports picked media files,
 * mirrors the remote voice list into a local database and fetches demo audio for finished voices.
 * Recording runs through a lazily built recorder whose data and level callbacks feed a
 * WavFileWriter and the amplitude flow; recordingLock guards the recorder, writer, config and file
 * fields across start and stop. Remote results from fetch, polling, save, edit and delete are
 * written to the database, and cloneVoiceListFlow observes that database. Each list emission from
 * the database may start a demo download, which writes its local path back and so causes another
 * emission. Sample texts are loaded once into sampleTextMap before any sample-language query.
 */
package com.solviria.feature.valnetro.impl.data.repository.clone

import android.content.Context
import android.net.Uri
import androidx.room.RoomDatabase
import com.solviria.app.core.handler.download.IDownloader
import com.solviria.app.core.handler.download.IDownloader.DownloadEvent
import com.solviria.app.core.handler.download.IDownloader.DownloadParams
import com.solviria.app.core.model.Result
import com.solviria.app.core.model.getOrThrow
import com.solviria.app.core.model.map
import com.solviria.app.core.polling.PollingConfig
import com.solviria.app.core.utils.FileChecksum
import com.solviria.app.core.utils.UriFileUtils
import com.solviria.app.core.utils.UriMetadata
import com.solviria.feature.valnetro.api.model.CloneVoice
import com.solviria.feature.valnetro.api.model.DemoAudio
import com.solviria.feature.valnetro.api.model.VoiceState
import com.solviria.feature.valnetro.impl.data.datasource.local.recorder.AudioRecorderException
import com.solviria.feature.valnetro.impl.data.model.domain.CloneSampleText
import com.solviria.feature.valnetro.impl.data.model.domain.SampleLanguage
import com.solviria.feature.valnetro.impl.data.model.domain.VoiceSubmitProcessState
import com.solviria.feature.valnetro.impl.data.model.dto.request.EditCloneVoiceRequest
import com.solviria.feature.valnetro.impl.data.model.dto.request.SaveCloneVoiceRequest
import com.solviria.feature.valnetro.impl.data.model.dto.response.CloneVoiceDTO
import com.solviria.mid.commonbiz.upload.UploadFacade
import com.solviria.mid.mediaprocessor.MediaProcessorFactory
import feature.valnetro2.toCloneVoice
import feature.valnetro2.toEntity
import feature.valnetro2.toEntityMerged
import com.solviria.feature.valnetro.data.datasource.local.db.ValneTroDataSource as ValneTroDbDataSource
import com.solviria.feature.valnetro.impl.data.datasource.local.clone.CloneSampleDataSource
import com.solviria.feature.valnetro.impl.data.datasource.remote.clone.CloneVoiceRemoteDataSource
import app.log.ReaderLogger
import audio.AudioFileManager
import download.DownloaderProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.map as flowMap
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.io.IOException
import java.util.Locale
import app.audio.recorder.AudioRecorder
import app.audio.recorder.AudioRecorderApi
import app.audio.recorder.AudioRecorderConfig
import app.audio.recorder.AudioWriter
import app.audio.recorder.WavFileWriter

/**
 * The supertype ValneTroDataSource resolves from this package, not from the database source
 * imported under the alias ValneTroDbDataSource. canDeleteVoice and getWebUrl are stored as
 * functions and handed back unchanged.
 */
class ValneTroRepository(
    internal val appContext: Context,
    private val applicationScope: CoroutineScope,
    private val databaseState: StateFlow<RoomDatabase?>,
    private val dirManager: AudioFileManager,
    private val valneTroSampleSource: CloneSampleDataSource,
    internal val fileUploadBus: UploadFacade,
    internal val valneTroApiSource: CloneVoiceRemoteDataSource,
    internal val valneTroDatabaseSource: ValneTroDbDataSource,
    private val canDeleteVoice: (CloneVoice) -> Boolean,
    private val getWebUrl: () -> String,
) : ValneTroDataSource {

    /**
     * The file returned by stopRecordingToFile is dropped here; callers read it later through
     * getRecordingFile.
     */
    override fun stopRecording() {
        stopRecordingToFile()
    }

    /**
     * Returns the session's file, or null when nothing is recording. Errors while stopping are
     * logged, not thrown, and cleanup runs in every case, so callbacks are detached even after a
     * failed stop.
     */
    private fun stopRecordingToFile(): File? {
        synchronized(recordingLock) {
            val isRecording = getRecorder().isRecording
            if (!isRecording) {
                ReaderLogger.warn(TAG, "stopRecording: Not recording, ignoring.")
                return null
            }

            ReaderLogger.info(TAG, "stopRecording: Finishing session")
            // cleanup leaves recordingFile unchanged, so this path stays valid for
            // getRecordingFile after the session ends.
            val fileToReturn = recordingFile
            try {
                // 1. 停止底层的 AudioRecorder
                getRecorder().stopRecording()
                // 2. 让 Writer 完成文件的最终写入
                val config = recordingConfig
                // The config is null when startRecording never stored one. Only with a config can
                // the writer finish the file header, which uses the sample rate stored at start.
                if (config != null) {
                    recordingWriter?.stop(config)
                }
                ReaderLogger.info(TAG, "stopRecording: Success, file=${fileToReturn?.name}")
            } catch (e: Exception) {
                ReaderLogger.error(TAG, "stopRecording: Error", e)
            } finally {
                // 3. 清理录音相关状态
                cleanup()
            }
            return fileToReturn
        }
    }

    /**
     * Callers hold recordingLock. Swapping in empty lambdas stops audio buffers that arrive late
     * from reaching a writer that is already stopped.
     */
    private fun cleanup() {
        ReaderLogger.debug(TAG, "cleanup: Resetting repository state")
        getRecorder().setOnAudioData {}
        getRecorder().setOnLevel {}
        // 将 writer 置空
        recordingWriter = null
        recordingConfig = null
        // 发送初始幅度事件
        amplitudeEvents.tryEmit(0f)
    }

    // 将加载的示例文本缓存在内存中
    private var sampleTextMap: Map<String, CloneSampleText> = emptyMap()
    /**
     * The recorder is built on the first getRecorder call, not when the repository is constructed.
     */
    private val recorderLazy = lazy { AudioRecorder() }
    /**
     * The flow has no replay, so a new collector sees only levels emitted after it subscribes.
     */
    private val amplitudeEvents = MutableSharedFlow<Float>(extraBufferCapacity = 64)
    private val amplitudeFlow = amplitudeEvents.asSharedFlow()
    private var recordingWriter: AudioWriter? = null
    private var recordingConfig: AudioRecorderConfig? = null
    private var recordingFile: File? = null
    /**
     * Eager sharing starts collecting at construction, so value can be read synchronously, as
     * canCreateCloneVoice does. The value is an empty list until the database first emits. Each
     * emission also runs the demo-download check.
     */
    private val cloneVoiceListFlow = valneTroDatabaseSource.observeAllCloneVoices()
        .flowMap { entities -> entities.map { it.toCloneVoice() } }
        .onEach { cloneVoiceList ->
            checkAndDownloadNormalStateDemoVoice(cloneVoiceList)
        }.stateIn(
            scope = applicationScope,
            started = SharingStarted.Eagerly,
            initialValue = emptyList()
        )
    /**
     * Only setKeepAlive writes this flag, and observeRecordingState exposes it, so that flow
     * reports the last value passed to setKeepAlive.
     */
    private val aliveState = MutableStateFlow(false)
    private val aliveFlow = aliveState.asStateFlow()
    /**
     * A single lock object is used so that startRecording and stopRecordingToFile cannot
     * interleave on the shared recorder and writer fields.
     */
    private val recordingLock = Any()
    /**
     * The poller is created on its first start or stop call.
     */
    private val poller = lazy {
        CloneVoicePoller(appContext, PollingConfig(), valneTroApiSource)
    }
    internal val downloader = DownloaderProvider.get()

    /**
     * Runs detached in applicationScope. getOrThrow turns a Result.Error into an exception, which
     * is caught and logged. On success the full sync also deletes local voices that are missing
     * remotely.
     */
    fun fetchCloneVoiceList() {
        ReaderLogger.info(TAG, "fetchCloneVoiceList")
        applicationScope.launch {
            try {
                val cloneVoiceList = valneTroApiSource.getCloneVoices().getOrThrow()
                saveAllCloneVoiceToDB(cloneVoiceList)
            } catch (e: Exception) {
                ReaderLogger.error(TAG, "fetchCloneVoiceList: e=${e.message}")
            }
        }
    }

    override suspend fun readAudioMetadata(context: Context, uri: Uri): UriMetadata =
        with(UriFileUtils) { context.getUriMetadata(uri) }

    override fun observeCloneVoices(): StateFlow<List<CloneVoice>> = cloneVoiceListFlow

    override fun observeAmplitude(): SharedFlow<Float> = amplitudeFlow

    /**
     * A second call while recording returns without error. recordingFile is set before the writer
     * exists, so even after a failed start getRecordingFile points at this path. The file name is
     * fixed, so each session overwrites the previous recording.
     */
    @Throws(AudioRecorderException::class, IOException::class)
    override fun startRecording(config: AudioRecorderConfig) {
        synchronized(recordingLock) {
            if (getRecorder().isRecording) {
                ReaderLogger.warn(TAG, "startRecording: Already recording, ignoring request.")
                return
            }
            val internalFile = createRecordingFile()
            recordingFile = internalFile
            recordingConfig = config
            ReaderLogger.info(TAG, "startRecording: Internal Path = ${internalFile.absolutePath}, Config = $config")
            try {
                // 创建文件写入器
                val writer = WavFileWriter(internalFile)
                writer.start()
                recordingWriter = writer

                // The callback captures the local writer, not the field, so later changes to
                // recordingWriter do not redirect it.
                getRecorder().setOnAudioData { data ->
                    writer.write(data)
                }

                // 设置音量回调
                getRecorder().setOnLevel { level ->
                    amplitudeEvents.tryEmit(level)
                }

                // 启动底层录音
                getRecorder().startRecording(config)
                // The header must carry the rate actually recorded, which may be a fallback.
                recordingConfig = config.copy(sampleRate = getRecorder().sampleRate)
            } catch (e: Exception) {
                ReaderLogger.error(TAG, "startRecording: Failed", e)
                // recordingWriter is null when the WavFileWriter constructor or start threw.
                // runCatching keeps a failure in stopping the writer from replacing the original
                // exception, which is rethrown after cleanup.
                runCatching { recordingWriter?.stop(config) }
                cleanup()
                throw e
            }
        }
    }

    /**
     * The remote delete comes first; the local row is removed only on Success. A database failure
     * there is logged and does not change the returned result.
     */
    override suspend fun deleteCloneVoice(voiceId: String): Result<Unit> {
        ReaderLogger.info(TAG, "deleteCloneVoice: voiceId=$voiceId")
        return valneTroApiSource.deleteCloneVoice(voiceId)
            .map { }
            .apply {
                if (this is Result.Success<*>) {
                    deleteCloneVoiceFromDB(voiceId)
                }
            }
    }

    /**
     * Copies the picked URI on the IO dispatcher to a fixed name plus its extension in the import
     * directory, so each import overwrites the last one. The copy is then trimmed into a fixed
     * .m4a file. A failed copy returns Result.Error; a failed trim falls back to the copied file.
     */
    override suspend fun createCloneTask(metadata: UriMetadata): Result<String?> {
        ReaderLogger.info(TAG, "processPickMediaFile: metadata=${metadata}")
        try {
            val displayName = metadata.fileName
            val importDir = dirManager.getImportDir(context = appContext)
            val copiedFullPath = withContext(Dispatchers.IO) {
                with(UriFileUtils) {
                    appContext.copyToFile(metadata.originalUri, importDir, getImportMediaFileName(metadata.extension))
                }
            }
            val inputPath = copiedFullPath.absolutePath
            val trimmedAudioFile = File(importDir, getTrimmedFileName())
            val trimmedAudioPath = trimmedAudioFile.absolutePath
            // The path the processor returns becomes the result; any exception from it yields
            // inputPath instead.
            val finalPath = try {
                val processor = MediaProcessorFactory.getProcessor()
                processor.trimFirstMinutesToAudio(
                    inputPath = inputPath,
                    outputPath = trimmedAudioPath,
                )
            } catch (e: Exception) {
                ReaderLogger.warn(
                    TAG,
                    "processPickMediaFile: trimFirstMinutesToAudio failed e=${e.message}, use inputPath=$inputPath"
                )
                inputPath
            }
            return Result.Success(finalPath)
        } catch (e: Exception) {
            ReaderLogger.error(TAG, "processPickMediaFile: e=", e)
            return Result.Error(e)
        }
    }

    /**
     * collectLatest cancels work for an earlier database when a new one arrives. Each non-null
     * database is passed to handleDatabaseState. ensureLoaded runs on every emission, including
     * null, but loads only while the map is empty.
     */
    init {
        applicationScope.launch {
            databaseState.collectLatest { database ->
                if (database != null) handleDatabaseState(database)
                ensureLoaded()
            }
        }
    }

    /**
     * Each update starts its own coroutine, so two syncs can run at the same time. Errors from the
     * poller are only logged.
     */
    fun startPollingCloneVoiceList() {
        ReaderLogger.info(TAG, "startPollingCloneVoiceList")
        getPoller().start(
            scope = applicationScope,
            onUpdate = { cloneVoiceList ->
                applicationScope.launch {
                    saveAllCloneVoiceToDB(cloneVoiceList)
                }
            },
            onError = {
                ReaderLogger.error(TAG, "startPollingCloneVoiceList onError = $it")
            },
        )
    }

    /**
     * This returns the injected function itself; callers must invoke it to get the URL.
     */
    override fun getWebUrl(): () -> String = getWebUrl

    /**
     * createRecordingFile makes the directory but not the file, so the File returned before any
     * recording may not exist.
     */
    override fun getRecordingFile(): File = recordingFile ?: createRecordingFile()

    fun stopPollingCloneVoiceList() {
        ReaderLogger.info(TAG, "stopPollingCloneVoiceList")
        getPoller().stop()
    }

    override fun setKeepAlive(alive: Boolean) {
        ReaderLogger.info(TAG, "updateValneTroFlowViewModelAlive: alive=$alive")
        aliveState.value = alive
    }

    /**
     * channelFlow is cold: each collector runs a fresh submission by invoking the producer with
     * its own channel. The producer receives this repository.
     */
    override suspend fun submitCloneSampleFile(filePath: String): Flow<VoiceSubmitProcessState> {
        return channelFlow { SubmitCloneSampleFileProducer(filePath, this@ValneTroRepository)(channel) }
    }

    override fun getVoiceFilter(): (CloneVoice) -> Boolean = canDeleteVoice

    /**
     * Example with 10 levels and count 4: the bucket bounds are [0,2), [2,5), [5,7) and [7,10),
     * each averaged and truncated to Int. With 3 levels and count 5, maxOf keeps every bucket at
     * least one level wide, so levels repeat. Any exception returns an empty list.
     */
    override suspend fun extractWaveAmplitudes(path: String, count: Int): List<Int> = try {
        val levels = MediaProcessorFactory.getProcessor().process(path).toPercentages(-60.0f)
        // Each of the count buckets takes the mean of its share of the levels.
        if (levels.isEmpty() || count <= 0) emptyList() else List(count) { i ->
            val from = i * levels.size / count
            val to = maxOf(from + 1, (i + 1) * levels.size / count).coerceAtMost(levels.size)
            levels.slice(from until to).average().toInt()
        }
    } catch (e: Exception) {
        ReaderLogger.error(TAG, "extractWaveAmplitudes: failed e=${e.message}")
        emptyList()
    }

    /**
     * Only an exact tag match is used here; there is no fallback by language.
     */
    override suspend fun getSampleText(languageTag: String): String? {
        ensureLoaded()
        return sampleTextMap[languageTag]?.text
    }

    override fun observeRecordingState(): StateFlow<Boolean> = aliveFlow

    /**
     * Counts the cached list, which is empty until the database first emits, so early calls return
     * true for any positive limit.
     */
    override fun canCreateCloneVoice(maxCloneVoice: Int): Boolean {
        val currentVoiceListSize = observeCloneVoices().value.size
        ReaderLogger.error(TAG, "canCloneVoice: currentVoiceListSize=$currentVoiceListSize, maxCloneVoice=$maxCloneVoice")
        return currentVoiceListSize < maxCloneVoice
    }

    /**
     * The file name comes from the URL, so the same URL always downloads to the same file. The
     * Completed handler writes the local path; checkAndDownloadNormalStateDemoVoice writes the
     * same value again.
     */
    override fun downloadCloneVoice(
        voiceId: String,
        url: String,
    ): Flow<IDownloader.DownloadEvent> {
        ReaderLogger.info(TAG, "downloadDemoVoice: voiceId=$voiceId, url=$url")
        val params = DownloadParams(
            uniqueId = url,
            fileUrl = url,
            downloadDir = dirManager.getDownloadDir(context = appContext),
            downloadFileName = getDemoVoiceFileName(url),
            useRangeDownload = true,
            tag = "clone_voice",
            priority = IDownloader.DownloadPriority.HIGH,
        )
        return downloader.download(params)
            .onEach { event ->
                if (event is DownloadEvent.Completed) {
                    updateDemoAudioLocalPath(
                        voiceId = voiceId,
                        remoteUrl = url,
                        localPath = event.filePath
                    )
                }
            }
    }

    /**
     * Example for pt-BR: first the key pt-BR, then the first key in the map's iteration order that
     * starts with pt, then en. If all three miss, error throws IllegalStateException, so this
     * never returns null.
     */
    override suspend fun getDefaultSampleLanguage(): SampleLanguage? {
        ensureLoaded()
        val default = Locale.getDefault()
        val deviceLanguage = default.toLanguageTag()
        val deviceGenerator = default.language
        val sample = sampleTextMap[deviceLanguage]
            ?: sampleTextMap.entries.firstOrNull {
                it.key.startsWith(deviceGenerator)
            }?.value
            ?: sampleTextMap["en"]
            ?: error("voice_clone_sample_text.json must contain English")
        return SampleLanguage(
            languageTag = sample.languageTag,
            displayName = sample.displayName,
        )
    }

    /**
     * Returns an empty list if no sample texts loaded.
     */
    override suspend fun getSampleLanguages(): List<SampleLanguage> {
        ensureLoaded()
        return sampleTextMap
            .values.map { sample ->
                SampleLanguage(
                    languageTag = sample.languageTag,
                    displayName = sample.displayName,
                )
            }.sortedBy { it.displayName }
    }

    /*** 保存更新后的clone_voice信息 */
    override suspend fun editCloneVoice(request: EditCloneVoiceRequest): Result<Unit> {
        // The remote edit comes first. On success the returned DTO is merged into the local row; a
        // database failure is logged and not reflected in the result.
        ReaderLogger.info(TAG, "editCloneVoice: request=$request")
        val result = valneTroApiSource.editCloneVoice(request)
        if (result is Result.Success) {
            updateCloneVoiceToDB(result.data)
        }
        return result.map { }
    }

    /**
     * Reads only the local database; no network call is made.
     */
    override suspend fun getCloneVoice(voiceId: String): CloneVoice? {
        val dto = valneTroDatabaseSource.getByVoiceId(voiceId) ?: return null
        return dto.toCloneVoice()
    }

    /*** 保存新创建的clone_voice信息 */
    override suspend fun saveCloneVoice(request: SaveCloneVoiceRequest): Result<Unit> {
        // Same flow as editCloneVoice: the remote save first, then the returned DTO is merged into
        // the database.
        ReaderLogger.info(TAG, "saveCloneVoice: request=$request")
        val result = valneTroApiSource.saveCloneVoice(request)
        if (result is Result.Success) {
            updateCloneVoiceToDB(result.data)
        }
        return result.map { }
    }

    /**
     * A new coroutine is launched for each list emission, and the emitting flow is never blocked.
     */
    private fun checkAndDownloadNormalStateDemoVoice(cloneVoiceList: List<CloneVoice>) {
        ReaderLogger.info(TAG, "checkAndDownloadNormalStateDemoVoice")
        applicationScope.launch {
            val cloneVoices = cloneVoiceList
                .filter { it.status == VoiceState.NORMAL && !it.demoAudioList.isNullOrEmpty() }
            // Only one demo is handled per emission: the first demo, across normal voices with demo
            // audio, whose local file is missing. Other demos wait for later emissions. Once this
            // demo's local path is stored, the database emits again and this check runs again.
            val firstDownloadableDemo = cloneVoices
                .firstNotNullOfOrNull { cloneVoice ->
                    cloneVoice.demoAudioList?.firstOrNull { demo ->
                        demo.localPath.let { it.isNullOrEmpty() || !File(it).exists() }
                    }?.let { demo -> cloneVoice to demo }
                } ?: return@launch
            val (cloneVoice: CloneVoice, targetDemo: DemoAudio) = firstDownloadableDemo
            ReaderLogger.debug(
                TAG,
                "checkDemoAudioDownloadedState: " +
                        "cloneVoice=${cloneVoice.voiceId}, " +
                        "remote=${targetDemo.remoteUrl}"
            )
            // 排除掉已经下载的demo语音
            val localPath = targetDemo.localPath
            if (!localPath.isNullOrEmpty() && File(localPath).exists()) {
                ReaderLogger.info(
                    TAG,
                    "checkDemoAudioDownloadedState: skip downloading ${cloneVoice.voiceId}"
                )
                return@launch
            }
            // return@collect ends only the current event's lambda; collection continues until the
            // download flow completes. A failed or cancelled demo is not retried here, but stays
            // eligible on the next list emission.
            downloadCloneVoice(voiceId = cloneVoice.voiceId, url = targetDemo.remoteUrl)
                .collect { event ->
                    when (event) {
                        is DownloadEvent.Completed -> {
                            ReaderLogger.info(
                                TAG,
                                "checkDemoAudioDownloadedState: download completed: cloneVoice=${cloneVoice.voiceId}, path=${event.filePath}",
                            )
                            updateDemoAudioLocalPath(
                                voiceId = cloneVoice.voiceId,
                                remoteUrl = targetDemo.remoteUrl,
                                localPath = event.filePath
                            )
                            return@collect
                        }

                        is DownloadEvent.Failed, DownloadEvent.Cancelled -> {
                            ReaderLogger.warn(
                                TAG,
                                "checkDemoAudioDownloadedState: download failed, cloneVoice=${cloneVoice.voiceId}",
                            )
                            return@collect
                        }

                        DownloadEvent.Idle,
                        is DownloadEvent.Progress,
                            -> Unit
                    }
                }
        }
    }

    /**
     * Failures are logged and returned as kotlin.Result, never thrown.
     */
    private suspend fun deleteCloneVoiceFromDB(voiceId: String): kotlin.Result<Unit> = runCatching {
        valneTroDatabaseSource.deleteByVoiceId(voiceId)
    }.onFailure { it ->
        ReaderLogger.error(TAG, "failed to delete cloneVoice from DB: ${it.message}")
    }

    /**
     * Inserts the mapped entity; errors are caught by runCatching and logged.
     */
    internal suspend fun saveCloneVoiceToDB(cloneVoice: CloneVoice): kotlin.Result<Unit> = runCatching {
        valneTroDatabaseSource.insert(cloneVoice.toEntity())
        ReaderLogger.info(TAG, "cloneVoice saved to database: voiceId=${cloneVoice.voiceId}")
    }.onFailure { it ->
        ReaderLogger.error(TAG, "failed to save cloneVoice to DB: ${it.message}")
    }

    /*** 将远程列表同步到本地 DB 中 */
    internal suspend fun saveAllCloneVoiceToDB(dtoList: List<CloneVoiceDTO>): kotlin.Result<Unit> =
        runCatching {
            // Example: local voices a, b and c with remote b, c and d upserts b and c merged with
            // their local rows, inserts d merged with null, then deletes a. An empty remote list
            // deletes every local voice.
            val currentEntities = valneTroDatabaseSource.getAll()
            val currentById = currentEntities.associateBy { it.voiceId }
            val remoteIds = dtoList.map { it.voiceId }.toSet()
            val upsertList = dtoList.map { dto ->
                dto.toEntityMerged(currentById[dto.voiceId])
            }
            val deleteIds = currentEntities
                .filter { it.voiceId !in remoteIds }
                .map { it.voiceId }
            // The upsert runs before the delete. If the delete throws, the upserts are already
            // written.
            valneTroDatabaseSource.upsertAll(upsertList)
            if (deleteIds.isNotEmpty()) {
                valneTroDatabaseSource.deleteByVoiceIds(deleteIds)
            }
            ReaderLogger.info(
                TAG,
                "sync cloneVoice finish, remote=${dtoList.size}, upsert=${upsertList.size}, delete=${deleteIds.size}",
            )
        }.onFailure { it ->
            ReaderLogger.error(TAG, "failed to save all cloneVoice to DB: ${it.message}")
        }

    /*** 将云端返回的 clone_voice 更新到本地 DB 中 */
    private suspend fun updateCloneVoiceToDB(dto: CloneVoiceDTO): kotlin.Result<Unit> = runCatching {
        // The whole table is loaded just to find one row. With no local row, the merge uses null
        // and the row is inserted.
        val entity = valneTroDatabaseSource.getAll().associateBy { it.voiceId }
        valneTroDatabaseSource.upsertAll(listOf(dto.toEntityMerged(entity[dto.voiceId])))
        ReaderLogger.info(TAG, "cloneVoice updated to database: voiceId=${dto.voiceId}")
    }.onFailure { it ->
        ReaderLogger.error(TAG, "failed to updated dto to DB: ${it.message}")
    }

    /**
     * Concurrent callers may both load and overwrite the map. An empty result from the loader
     * leaves the map empty, so the next call loads again.
     */
    private suspend fun ensureLoaded() {
        if (sampleTextMap.isNotEmpty()) {
            return
        }
        sampleTextMap = valneTroSampleSource.loadSampleTextMap()
    }

    suspend fun updateDemoAudioLocalPath(voiceId: String, remoteUrl: String, localPath: String) {
        ReaderLogger.debug(
            TAG,
            "updateDemoAudioLocalPath: voiceId=$voiceId, remoteUrl=$remoteUrl, localPath=$localPath",
        )
        // The call does nothing when the voice has no local row.
        val current = valneTroDatabaseSource.getByVoiceId(voiceId) ?: return
        // Every demo whose remoteUrl matches gets the path; a null list stays null.
        val updatedDemoAudioList = current.demoAudioList?.map { demo ->
            if (demo.remoteUrl == remoteUrl) {
                demo.copy(localPath = localPath)
            } else {
                demo
            }
        }
        val updated = current.copy(demoAudioList = updatedDemoAudioList)
        valneTroDatabaseSource.update(updated)
    }

    /**
     * The name is the prefix followed by the URL's stringMd5 value, with no file extension.
     */
    private fun getDemoVoiceFileName(url: String) = "$DEMO_VOICE_FILE_NAME_PREFIX${with(FileChecksum) { url.stringMd5() }}"

    /**
     * For example, the extension mp4 gives import_media_file.mp4, and an empty extension leaves a
     * trailing dot.
     */
    internal fun getImportMediaFileName(extension: String) = "$IMPORT_MEDIA_FILE_NAME.$extension"

    /**
     * A failed mkdirs is only logged. The returned File points at the fixed record name and is not
     * created here.
     */
    private fun createRecordingFile(): File {
        val directory = dirManager.getDir(context = appContext)
        if (!directory.exists()) {
            val isCreate = directory.mkdirs()
            ReaderLogger.debug(TAG, "Directory created: $isCreate")
        }
        return File(directory, RECORD_FILE_NAME)
    }

    private fun getTrimmedFileName() = TRIMMED_FILE_NAME

    /**
     * The first call builds the AudioRecorder; later calls reuse it.
     */
    private fun getRecorder(): AudioRecorderApi = recorderLazy.value

    private fun getPoller() = poller.value

    private companion object {

        const val DEMO_VOICE_FILE_NAME_PREFIX: String = "demo_voice_"

        const val TRIMMED_FILE_NAME: String = "trim_media_file.m4a"

        const val TAG: String = "ValneTroRepository"

        const val RECORD_FILE_NAME: String = "voice_clone_record.wav"

        const val IMPORT_MEDIA_FILE_NAME: String = "import_media_file"

    }

}
