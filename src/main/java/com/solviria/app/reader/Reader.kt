/*
 * Acts as the reader module's process-wide entry point. The host app calls initialize with its
 * network client, identity and provider lambdas, and other members read those values to open
 * books, prepare voice and font resources, and delete book data. Online book sources sit in a
 * concurrent map under generated session ids: applyOpenConfig makes one current, and
 * markDetachedSession and cleanupDetachedSessions let a session outlive its reader page until it
 * is reclaimed or closed. Page and TTS positions enter through emitManualLocator and
 * emitTtsLocator, which save progress into the current session before publishing on replaying
 * shared flows. Many later members are thin aliases over the same state.
 */
package com.solviria.app.reader

import app.event.ActionEvent
import app.event.ShowEvent
import android.app.Activity
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.net.Uri
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import app.reader.service.ReaderDependencies
import com.solviria.app.core.R
import com.solviria.app.core.base.app.BaseApp
import com.solviria.app.core.extensions.setFragmentNightMode
import com.solviria.app.core.model.Result
import com.solviria.app.core.utils.ParcelUtils
import com.solviria.app.reader.backgroundmusic.data.BackgroundSoundSource
import com.solviria.app.reader.backgroundmusic.data.EmptyBackgroundSoundSource
import com.solviria.app.reader.data.bookstate.repository.ReaderBookStateRepository
import com.solviria.app.reader.data.datasource.remote.voice.OfflineModelDataSource
import com.solviria.app.reader.data.model.local.VoicePreferenceOwner
import com.solviria.app.reader.data.model.local.VoicePreferenceOwnerType
import com.solviria.app.reader.data.multirole.repository.MultiRoleRepository
import com.solviria.app.reader.manager.ResourcePrepareManager
import com.solviria.app.reader.manager.conversion.BookFormatConversionManager
import com.solviria.app.reader.manager.readingstat.ReadingStatManager
import com.solviria.app.reader.page.ReaderActivity
import com.solviria.app.reader.page.ReaderRepository
import com.solviria.app.reader.preference.ReaderPreference
import com.solviria.app.reader.tts.MediaServiceFacade
import com.solviria.app.reader.tts.TtsStateHolder
import com.solviria.app.reader.tts.UltraHdTtsEntitlement
import com.solviria.app.reader.tts.manager.PreviewState
import com.solviria.app.reader.tts.offline.OfflineTtsRepository
import com.solviria.app.reader.utils.DocumentUriUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.launch
import app.service.locator.ServiceLocator
import app.log.ReaderLogger
import app.network2.ApiClient
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.Publication
import org.readium.r2.shared.util.cfi.CFIUtil
import backgroundmusic.BackgroundSound
import app.valnetro.myvoice.ValneTroService
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

// 阅读器服务接口类
object Reader {
    private const val logTag = "IReader"

    /**
     * Only the value 0 marks the engine unavailable. Null, meaning not yet set, counts as
     * available.
     */
    var ttsEngineType: Int? = null

    /**
     * 是否使用新版语音参数
     * - true: 使用新版 TTS 配置
     * - false: 使用旧版基础参数
     */
    var useNewTtsConfigs: Boolean = false
        private set

    /**
     * Worked cases: null gives true, 0 gives false, and 2 gives true.
     */
    fun isTtsEngineAvailable(): Boolean {
        val type = ttsEngineType
        return type == null || type != 0
    }

    /**
     * Set through setMediaController and also returned by getDependencies.
     * bookFormatConversionManager reads its bookRepository on each request rather than once.
     */
    private var mediaController: ReaderDependencies? = null

    /**
     * 多角色Repository提供者
     */
    var multiRoleRepositoryProvider: (() -> MultiRoleRepository?)? = null
        private set

    /**
     * 阅读状态Repository提供者
     */
    var bookStateRepositoryProvider: (() -> ReaderBookStateRepository?)? = null
        private set

    /**
     * Set only by applyOpenConfig, and only when the id names a registered session. clearSession,
     * closeOnlineBookSession and cleanupDetachedSessions clear it. updateOnlineSessionLocator
     * saves progress only while it is non-null.
     */
    private var currentSessionId: String? = null
    private val resourcePrepareManager: ResourcePrepareManager by lazy { ResourcePrepareManager() }

    var retrofitClient: ApiClient? = null
        private set

    /**
     * Volatile so a repository built in initialize on one thread is seen by readers on other
     * threads. It stays null until initialize runs.
     */
    @Volatile
    internal var offlineTtsRepository: OfflineTtsRepository? = null
        private set
    var userId: String? = null
    /**
     * Kept apart from userId: updateUserIdentity changes only this and isMemberLogin, so userId
     * keeps the value passed to initialize.
     */
    private var voicePreferenceUserId: String? = null
    private var isMemberLogin: Boolean = false
    var deviceId: String? = null // 设备ID
        private set
    /**
     * Defaults to enabled until setUltraHdTtsEnabled is called.
     */
    private var ultraHdTtsEnabled: Boolean = true

    // 默认主机地址
    var hostProvider: () -> String = { "speech.example" }

    // 默认端口号
    var portProvider: () -> Int = { 8000 }
    var progressSyncEnabled: Boolean = true // 默认启用进度同步

    // 默认baseUrl
    var baseUrlProvider: () -> String = { "https://books.example" }
        private set
    /**
     * Starts as the empty source, and initialize swaps in the real one.
     */
    private val backgroundSoundRepositoryState: MutableStateFlow<BackgroundSoundSource> =
        MutableStateFlow(EmptyBackgroundSoundSource)
    /**
     * A stable wrapper that collectors can subscribe to before initialize. flatMapLatest switches
     * each collector to whichever source is current and cancels collection of the replaced
     * source's flow.
     */
    val backgroundSoundRepository: BackgroundSoundSource =
        object : BackgroundSoundSource {
            override fun getSounds(): Flow<List<BackgroundSound>> {
                return backgroundSoundRepositoryState.flatMapLatest { it.getSounds() }
            }
        }
    /**
     * Written by updateNightMode. As a StateFlow, it gives new collectors the latest value at
     * once.
     */
    val nightModeState: MutableStateFlow<Boolean> = MutableStateFlow(false)
    /**
     * Replaced by initialize. readingStatManager wraps it in a lambda so it reads this field at
     * call time instead of capturing the default.
     */
    var currentTimeMillisProvider: () -> Long = System::currentTimeMillis
        private set
    var ultraHdTtsEntitlementProvider: () -> UltraHdTtsEntitlement? = { null }
        private set
    var refreshUltraHdTtsEntitlement: suspend () -> Boolean = { false }
        private set

    // Application级别的协程作用域
    private val readerScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /**
     * Starts as Stopped. stopAllPreviewPlayback resets it to Stopped after running the callbacks.
     */
    private val ttsManagerStateFlow = MutableStateFlow<PreviewState>(PreviewState.Stopped)
    val ttsManagerStateFlowPublic: StateFlow<PreviewState> = ttsManagerStateFlow.asStateFlow()

    // 预览播放停止回调，按注册ID保存
    private val previewCallbackIds = AtomicInteger(0)
    /**
     * LinkedHashMap is not thread-safe, so every access is inside synchronized(previewCallbacks).
     * Insertion order makes stopAllPreviewPlayback run callbacks in registration order.
     */
    private val previewCallbacks = LinkedHashMap<Int, () -> Unit>()

    /**
     * Created on first use. The repository lambda runs on every request, so the media controller
     * and its bookRepository must be set by then, or the !! throws.
     */
    val bookFormatConversionManager: BookFormatConversionManager by lazy {
        BookFormatConversionManager(BaseApp.getInstance(), { getMediaController()?.bookRepository!! })
    }

    // 阅读统计管理器
    internal val readingStatManager: ReadingStatManager by lazy {
        // Also lazy. Its first access comes through the ReadingTracker methods or recordNoteAdded.
        ReadingStatManager(ReaderRepository.mediaService, currentTimeMillisProvider = { currentTimeMillisProvider() })
    }

    // 位置相关事件流
    // A collector that has not yet taken the previous position gives way to the newest one (with
    // the default SUSPEND, tryEmit would drop the newest, and the last page shown went unsaved).
    private val manualLocatorEvents = MutableSharedFlow<Locator>(replay = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    /**
     * Same replay and overflow policy as the manual flow. saveTtsLocator(null) empties its replay
     * cache.
     */
    private val ttsLocatorEvents = MutableSharedFlow<Locator>(replay = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    /**
     * No replay, so late collectors never see old progress. With 64 buffered slots and
     * DROP_OLDEST, tryEmit never fails. Events emitted while no one collects are lost.
     */
    private val playbackStateEvents = MutableSharedFlow<OnlineBookProgressEvent>(
        replay = 0,
        extraBufferCapacity = 64,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )
    /**
     * With SUSPEND, tryEmit returns false and discards the event once 64 events wait on a slow
     * subscriber. With no subscriber, events are simply not kept.
     */
    private val analyticsEvents = MutableSharedFlow<ActionEvent>(
        replay = 0,
        extraBufferCapacity = 64,
        onBufferOverflow = BufferOverflow.SUSPEND
    )
    /**
     * Concurrent because sessions are registered, looked up and closed from different callers
     * without a shared lock.
     */
    private val onlineBookSessions = ConcurrentHashMap<String, OnlineBookSource>()
    // 已脱管的 sessionId 集合
    private val detachedSessionIds: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /**
     * Read-only views, so only this object can emit.
     */
    val manualLocatorFlowPublic: SharedFlow<Locator> = manualLocatorEvents.asSharedFlow()
    val ttsLocatorFlowPublic: SharedFlow<Locator> = ttsLocatorEvents.asSharedFlow()
    val analyticsFlowPublic: SharedFlow<ActionEvent> = analyticsEvents.asSharedFlow()
    val playbackStateFlowPublic: SharedFlow<OnlineBookProgressEvent> = playbackStateEvents.asSharedFlow()

    /**
     * 初始化阅读器依赖
     */
    fun initialize(
        retrofitClient: ApiClient,
        userId: String,
        voicePreferenceUserId: String?,
        isMemberLogin: Boolean,
        deviceId: String,
        useNewTtsConfigs: Boolean,
        hostProvider: () -> String,
        portProvider: () -> Int,
        baseUrlProvider: () -> String,
        backgroundSoundRepository: BackgroundSoundSource,
        currentTimeMillisProvider: () -> Long,
        multiRoleRepositoryProvider: () -> MultiRoleRepository?,
        readerBookStateRepositoryProvider: () -> ReaderBookStateRepository?,
        ultraHdTtsEntitlementProvider: () -> UltraHdTtsEntitlement?,
        refreshUltraHdTtsEntitlement: suspend () -> Boolean
    ) {
        // Assignments come before prepareResource so its coroutine sees the new identity and
        // providers.
        this.retrofitClient = retrofitClient
        // Builds a new offline TTS repository from the given client, replacing any earlier one.
        offlineTtsRepository = OfflineTtsRepository(BaseApp.getInstance(), OfflineModelDataSource(retrofitClient))
        ReaderLogger.debug(logTag, "Offline TTS repository initialized")
        this.userId = userId
        this.voicePreferenceUserId = voicePreferenceUserId
        this.isMemberLogin = isMemberLogin
        this.deviceId = deviceId
        this.useNewTtsConfigs = useNewTtsConfigs
        this.hostProvider = hostProvider
        this.portProvider = portProvider
        this.baseUrlProvider = baseUrlProvider
        // Swapping the source reroutes existing backgroundSoundRepository collectors through
        // flatMapLatest.
        backgroundSoundRepositoryState.value = backgroundSoundRepository
        this.currentTimeMillisProvider = currentTimeMillisProvider
        this.multiRoleRepositoryProvider = multiRoleRepositoryProvider
        this.bookStateRepositoryProvider = readerBookStateRepositoryProvider
        this.ultraHdTtsEntitlementProvider = ultraHdTtsEntitlementProvider
        this.refreshUltraHdTtsEntitlement = refreshUltraHdTtsEntitlement
        // Clears TTS state before the new configuration takes effect, as updateUserIdentity also
        // does.
        TtsStateHolder.reset()
        prepareResource()
    }

    /**
     * A null or blank id yields no owner. For example, id "u1" with isMemberLogin true yields
     * owner u1 of type MEMBER, and with false yields type GUEST.
     */
    private fun resolveVoicePreferenceOwner(): VoicePreferenceOwner? {
        val ownerId = voicePreferenceUserId?.takeIf { !it.isBlank() } ?: return null
        return VoicePreferenceOwner(
            ownerId,
            if (isMemberLogin) VoicePreferenceOwnerType.MEMBER else VoicePreferenceOwnerType.GUEST
        )
    }

    /**
     * Worked cases: with no current session it returns at once. A registered session's
     * saveProgress result becomes the event's progress. An unregistered id passes the raw locator
     * JSON through. A null locator becomes an empty string.
     */
    private fun updateOnlineSessionLocator(locator: Locator?, isTts: Boolean) {
        val sessionId = currentSessionId ?: return
        val locatorJson = locator?.toJSON()?.toString().orEmpty()
        // Uses the system clock directly, not currentTimeMillisProvider.
        val now = System.currentTimeMillis()
        val session = getOnlineBookSession(sessionId)
        val canonicalProgress = session?.saveProgress(locatorJson, now, isTts) ?: locatorJson
        playbackStateEvents.tryEmit(
            OnlineBookProgressEvent(sessionId, canonicalProgress, now, isTts)
        )
    }

    fun setTtsManagerState(state: PreviewState) {
        ttsManagerStateFlow.value = state
    }

    /**
     * 注册预览播放停止回调
     * @return 回调ID
     */
    fun addPreviewCallback(callback: () -> Unit): Int {
        // Ids start at 1 and only grow, so a removed id is not handed out again in this process.
        val callbackId = previewCallbackIds.incrementAndGet()
        synchronized(previewCallbacks) {
            previewCallbacks[callbackId] = callback
        }
        return callbackId
    }

    fun removePreviewCallback(callbackId: Int?) {
        // A null id, such as a failed or absent registration, is ignored.
        if (callbackId == null) return
        synchronized(previewCallbacks) {
            previewCallbacks.remove(callbackId)
        }
    }

    fun stopAllPreviewPlayback() {
        // Copies the callbacks under the lock and runs them outside it. A callback can therefore
        // add or remove callbacks without deadlock or concurrent modification. Callbacks stay
        // registered after they run.
        val callbacks = synchronized(previewCallbacks) { previewCallbacks.values.toList() }
        callbacks.forEach { callback ->
            try {
                callback.invoke()
            } catch (error: Throwable) {
                // One failing callback is logged so the remaining callbacks still run.
                ReaderLogger.error(logTag, "stopAllPreviewPlayback failed", error)
            }
        }
        setTtsManagerState(PreviewState.Stopped)
    }

    /**
     * Null and blank ids both yield null without a map lookup.
     */
    fun getOnlineBookSession(sessionId: String?): OnlineBookSource? {
        val target = sessionId ?: return null
        if (target.isBlank()) return null
        return onlineBookSessions[target]
    }

    /** The id of the registered online session reading [bookId] (a web book on the shelf), or null. */
    fun findRaldeVanSourceId(bookId: String): String? =
        onlineBookSessions.entries.firstOrNull { (id, source) ->
            id !in detachedSessionIds && source.getBookIdOrEmpty() == bookId
        }?.key

    /**
     * Alias of getOnlineBookSession.
     */
    fun getRaldeVanSource(sessionId: String?): OnlineBookSource? = getOnlineBookSession(sessionId)

    /**
     * Alias of registerOnlineBookSession, so it also returns a new random id.
     */
    fun registerRaldeVanSource(source: OnlineBookSource): String = registerOnlineBookSession(source)

    fun closeOnlineBookSession(sessionId: String?) {
        // Current is cleared before validation, so a null sessionId also clears it when no session
        // is current.
        if (currentSessionId == sessionId) {
            currentSessionId = null
        }
        val target = sessionId ?: return
        if (target.isBlank()) return
        // Drops any detached mark so the id leaves no stale entry behind.
        detachedSessionIds.remove(target)
        val removed = onlineBookSessions.remove(target)
        // Closes only a source that was actually registered. An unknown id is a no-op.
        removed?.close()
    }

    /**
     * 注册在线书籍会话
     * @return 新生成的 sessionId
     */
    fun registerOnlineBookSession(source: OnlineBookSource): String {
        // The id contains a random UUID, so registering the same source twice yields two separate
        // sessions.
        val sessionId = "online-book-" + UUID.randomUUID()
        onlineBookSessions[sessionId] = source
        // Ensures a fresh id never starts out detached.
        detachedSessionIds.remove(sessionId)
        return sessionId
    }

    /**
     * 标记会话为"脱管"状态。
     */
    fun markDetachedSession(sessionId: String?) {
        val target = sessionId ?: return
        // Only registered sessions can be marked. Repeating the mark changes nothing.
        if (target.isBlank() || !onlineBookSessions.containsKey(target)) return
        detachedSessionIds.add(target)
    }

    /**
     * 查找已脱管的会话，匹配给定 shelfBookId。
     */
    fun findDetachedSessionId(shelfBookId: String): String? {
        // Iteration order over the concurrent key set is not defined. If two detached sessions
        // share a book id, either may be returned.
        if (shelfBookId.isBlank()) return null
        // Ids whose session is already gone from the map are skipped.
        for (sid in detachedSessionIds) {
            val session = onlineBookSessions[sid] ?: continue
            if (session.getBookIdOrEmpty() == shelfBookId) {
                return sid
            }
        }
        return null
    }

    /**
     * 清理脱管中的过期会话。
     */
    fun cleanupDetachedSessions() {
        // Iterates over a snapshot so concurrent changes to the set don't affect the loop.
        val ids = detachedSessionIds.toList()
        for (sid in ids) {
            // remove returns false when another caller already took this id, so each session is
            // closed once.
            if (!detachedSessionIds.remove(sid)) continue
            if (currentSessionId == sid) currentSessionId = null
            onlineBookSessions.remove(sid)?.close()
        }
    }

    /**
     * Progress is saved into the session before subscribers hear of the new position.
     */
    fun emitManualLocator(locator: Locator) {
        updateOnlineSessionLocator(locator, isTts = false)
        // With DROP_OLDEST, tryEmit always succeeds and replaces an untaken older position.
        manualLocatorEvents.tryEmit(locator)
    }

    fun emitTtsLocator(locator: Locator) {
        updateOnlineSessionLocator(locator, isTts = true)
        ttsLocatorEvents.tryEmit(locator)
    }

    fun emitAnalytics(event: ActionEvent) {
        // Its return value is ignored, so a rejected event is dropped silently.
        analyticsEvents.tryEmit(event)
    }

    fun isUltraHdTtsEnabled(): Boolean {
        return ultraHdTtsEnabled
    }

    fun setUltraHdTtsEnabled(enabled: Boolean) {
        // Only changes the local flag.
        ultraHdTtsEnabled = enabled
    }

    fun setMediaController(deviceDependencies: ReaderDependencies?) {
        // Null is accepted and makes later bookRepository lookups yield nothing.
        mediaController = deviceDependencies
    }

    fun getMediaController(): ReaderDependencies? {
        return mediaController
    }

    /**
     * Worked cases: an unknown or blank onlineBookSessionId clears currentSessionId and returns
     * without opening anything. A registered id becomes current, loses any detached mark, opens
     * the file, and records the session-to-file mapping.
     */
    fun applyOpenConfig(openConfig: OpenConfig) {
        val sessionId = openConfig.onlineBookSessionId
        val bookSession = getOnlineBookSession(sessionId)
        // 无会话时回退为无会话入口，不抛异常、不调用后续链路
        currentSessionId = if (bookSession != null) sessionId else null
        if (bookSession == null) return
        // Session 重新被接管，清掉可能存在的脱管标记
        detachedSessionIds.remove(sessionId)
        // The session opens the file before the mapping is recorded. The mapping is skipped when
        // no media controller or repository is set.
        bookSession.openFile(openConfig.bookFilePath)

        // 记录 Session→文件的映射
        getMediaController()?.bookRepository
            ?.recordSessionFile(sessionId, bookSession.getBookIdOrEmpty(), openConfig.bookFilePath)
    }

    /**
     * Runs synchronously first: TTS state is reset, the identity fields are updated, and the voice
     * service is adjusted. Members get their clone voices cleared. Guests and anonymous users get
     * an empty voice selection.
     */
    fun updateUserIdentity(userId: String?, isMemberLogin: Boolean) {
        TtsStateHolder.reset()
        this.voicePreferenceUserId = userId
        this.isMemberLogin = isMemberLogin
        val owner = resolveVoicePreferenceOwner()
        if (owner?.type == VoicePreferenceOwnerType.MEMBER) {
            ServiceLocator.getService(ValneTroService::class.java).clearCloneVoices()
        } else {
            ServiceLocator.getService(ValneTroService::class.java).selectVoices(emptySet())
        }

        // Switches the preference owner asynchronously. A null owner still switches, but skips the
        // server refresh.
        readerScope.launch {
            ReaderPreference.switchVoicePreferenceOwner(owner, currentTimeMillisProvider())
            if (owner != null) {
                // A failed refresh is only logged and is not retried.
                when (val result = ReaderRepository.updateVoicePreferences()) {
                    is Result.Success -> Unit

                    else -> {
                        ReaderLogger.warn(
                            logTag,
                            "refresh voice preferences after identity change failed: $result"
                        )
                    }
                }
            }
        }
    }

    /**
     * Within the coroutine the owner is switched before voices are prepared, so preparation sees
     * that owner's preferences. The font list follows the voices.
     */
    fun prepareResource() {
        readerScope.launch {
            val owner = resolveVoicePreferenceOwner()
            val now = currentTimeMillisProvider()
            ReaderPreference.switchVoicePreferenceOwner(owner, now)
            resourcePrepareManager.prepareVoice()
            resourcePrepareManager.prepareServerFontList()
        }
        // Reads isMemberLogin at call time and runs without waiting for the launched coroutine.
        if (isMemberLogin) {
            ServiceLocator.getService(ValneTroService::class.java).clearCloneVoices()
        }
    }

    fun clearSession() {
        currentSessionId = null
        ReaderLogger.info(logTag, "clearSession")
        // Cancels every pending conversion, not only the one for the last book.
        bookFormatConversionManager.cancelAllTasks()
    }

    fun getViewModelFactory(extra: Any?): ViewModelProvider.Factory {
        // Builds a new factory on each call, carrying the extra value into created view models.
        return ReaderViewModelFactory(extra, BaseApp.getInstance())
    }

    /**
     * 启动阅读器Activity
     * @param activity 当前Activity
     * @param uri 要打开的文件URI
     * @param openConfig 打开配置
     */
    fun openReader(
        activity: Activity,
        uri: Uri,
        openConfig: OpenConfig
    ) {
        // Selects the session and prepares resources before the activity starts, so both are in
        // place when the reader page begins.
        applyOpenConfig(openConfig)
        prepareResource()

        val intent = Intent(activity, ReaderActivity::class.java)
        intent.data = uri
        // The config goes across as marshalled bytes under "key_open_config". The receiving side
        // must use the same key.
        intent.putExtra("key_open_config", ParcelUtils.marshall(openConfig))
        activity.startActivity(intent)

        // 启动动画
        if (openConfig.fadeInOut) {
            // The transition override comes right after startActivity so the fade applies to this
            // launch.
            activity.overridePendingTransition(
                R.anim.core_fade_in,
                R.anim.core_fade_out
            )
        }
    }

    /**
     * 更新Fragment的夜间模式状态
     * @param fragment 当前Fragment
     * @param isNightMode 是否为夜间模式
     * @param callSystem 是否调用系统API
     */
    fun updateNightMode(fragment: Fragment, isNightMode: Boolean, callSystem: Boolean) {
        ReaderLogger.info(logTag, "updateIsNightMode: isNightMode=$isNightMode callSystem=$callSystem")

        if (callSystem) {
            // Only this branch touches the fragment's system night mode.
            fragment.setFragmentNightMode(isNightMode)
        }
        // The shared state is updated whether or not the system call was made.
        nightModeState.value = isNightMode
    }

    fun parseCfi(cfi: String): CFIUtil.ParsedCfi? {
        // Delegates entirely to CFIUtil.parse and returns its nullable result unchanged.
        return CFIUtil.parse(cfi)
    }

    /**
     * 删除文件以及关联数据
     * @param bookId 书籍ID
     * @param filePath 文件路径
     */
    suspend fun deleteBook(bookId: String, filePath: String) {
        // Files are deleted before associated data. If file deletion throws, the multi-role and
        // book-state data are left in place.
        ReaderLogger.info(logTag, "deleteBook: bookId=$bookId, filePath=$filePath")

        // 删除文件
        deleteBookFiles(filePath)

        // 删除关联数据
        deleteBookAssociatedData(bookId)

    }

    suspend fun resolvePublication(
        uri: Uri,
    ): Publication? {
        val result = ReaderRepository.resolvePublication(uri)
        // Any failure collapses to null, so callers can't tell why resolution failed.
        return result.getOrNull()
    }

    // 删除书籍文件
    suspend fun deleteBookFiles(filePath: String) {
        // Logged under the deleteBook label.
        ReaderLogger.info(logTag, "deleteBook: filePath=$filePath")

        // 使用BookFormatConversionManager关闭文件
        bookFormatConversionManager.cancelConversion(filePath)
        // Conversion for the path is cancelled before its database row and cached file are
        // removed.
        org.readium.r2.shared.sdk.ReadiumSdk.getInstance().database.bookDao().deleteBook(filePath)

        // 清理缓存
        ReaderRepository.deleteCachedFile(filePath)
    }

    /**
     * 删除书籍关联数据（多角色数据与阅读状态数据）
     * @param bookId 书籍ID
     */
    suspend fun deleteBookAssociatedData(bookId: String) {
        // A missing provider, or one returning null, skips that cleanup silently.
        ReaderLogger.info(logTag, "deleteBookAssociatedData: bookId=$bookId")
        multiRoleRepositoryProvider?.invoke()?.clearBookState(bookId)
        bookStateRepositoryProvider?.invoke()?.deleteBookState(bookId)
    }

    // 按书籍打开模式解析出版物
    suspend fun resolvePublicationWithOpenMode(uri: Uri): Publication? {
        // The URI may be replaced by a converted one before resolution.
        val publicationUri = getPublicationUriWithOpenMode(uri)

        ReaderLogger.info(logTag, "resolvePublicationWithOpenMode: originUri=$uri, publicationUri=$publicationUri")

        return resolvePublication(publicationUri)
    }

    /**
     * Worked cases: an EPUB, or a PDF that ReaderRepository says can't convert, is returned
     * unchanged. A convertible PDF or text file is converted when getBookOpenMode returns true for
     * it, and left as is when it returns false.
     */
    private suspend fun getPublicationUriWithOpenMode(uri: Uri): Uri {
        // 根据书籍阅读模式，仅处理可转换的文本 或 PDF文件
        if (!(DocumentUriUtils.isPdf(uri) || DocumentUriUtils.isTxt(uri)) || !ReaderRepository.canConvert(uri)) {
            return uri
        }
        val uriString = uri.toString()
        val isOriginOpenMode = ReaderPreference.getBookOpenMode(uriString)

        // 文件流转
        return if (isOriginOpenMode) ReaderRepository.convertUri(uri) else uri
    }

    /** The app reaches the reader's hooks through this entry (the object itself). */
    val analytics: Reader
        get() = this

    /**
     * Settings the host app sets at runtime. Each defaults as written until its setter runs.
     */
    private var chunkTtsEnabled: Boolean = true
    private var remoteTtsChunk: Int? = null
    private var exoPlayerEnabled: Boolean = false
    private var analyticsReaderId: String? = null
    private var registeredNativeSourceToken: String? = null

    val isChunkTtsEnabled: Boolean
        get() = chunkTtsEnabled

    fun setChunkTtsEnabled(enabled: Boolean) {
        chunkTtsEnabled = enabled
    }

    /**
     * Alias of setChunkTtsEnabled.
     */
    fun updateChunkTtsEnabled(enabled: Boolean) = setChunkTtsEnabled(enabled)

    /** Server switch for chunked remote TTS; null = not configured, 0 = off. */
    fun setRemoteTtsChunk(chunk: Int?) {
        remoteTtsChunk = chunk
    }

    /**
     * Worked cases: local switch on with remote null gives true, remote 0 gives false, remote 3
     * gives true. A local switch that is off always gives false.
     */
    fun isChunkTtsAvailable(): Boolean = chunkTtsEnabled && remoteTtsChunk != 0

    fun setUseExoPlayer(use: Boolean) {
        exoPlayerEnabled = use
    }

    fun useExoPlayer(): Boolean = exoPlayerEnabled
    /**
     * Same value as useExoPlayer.
     */
    fun isExoPlayerEnabled(): Boolean = exoPlayerEnabled
    fun getNetworkController(): ApiClient? = retrofitClient

    fun setReaderId(readerId: String?) {
        analyticsReaderId = readerId
    }

    /**
     * Returns the same object as getMediaController.
     */
    fun getDependencies(): ReaderDependencies? = mediaController
    val timeProvider: () -> Long
        get() = currentTimeMillisProvider
    fun ttsHost(): () -> String = hostProvider
    fun ttsPort(): () -> Int = portProvider
    fun setTtsHostProvider(provider: () -> String) { hostProvider = provider }
    fun setTtsPortProvider(provider: () -> Int) { portProvider = provider }
    fun setPreviewState(state: PreviewState) = setTtsManagerState(state)
    /**
     * Registers a preview stop callback. The returned id is what cancelTimer takes.
     */
    fun startTimer(onStop: () -> Unit): Int = addPreviewCallback(onStop)
    fun cancelTimer(callbackId: Int?) = removePreviewCallback(callbackId)
    /** A handle that stops the preview when the preview playback is stopped (null: none). */
    fun scheduleHandle(block: () -> Unit): Int? = addPreviewCallback(block)
    fun cancelScheduled(handle: Int?) = removePreviewCallback(handle)

    /**
     * Reads the debuggable bit from the running app's own ApplicationInfo flags.
     */
    fun isDebugBuild(): Boolean =
        (BaseApp.getInstance().applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0

    fun registerNativeSourceToken(token: String?) {
        registeredNativeSourceToken = token
    }

    fun nativeSourceToken(): String? = registeredNativeSourceToken

    /** Saves the TTS position; null clears the saved one. */
    fun saveTtsLocator(locator: Locator?) {
        // A non-null locator also saves session progress through emitTtsLocator. Null empties only
        // the replay cache, so new collectors get no stale position, and session progress is
        // untouched.
        if (locator != null) emitTtsLocator(locator) else ttsLocatorEvents.resetReplayCache()
    }

    /**
     * Forwards to the lazily created reading-stat manager.
     */
    fun recordNoteAdded(bookId: String, noteId: String) = readingStatManager.recordGuestNote(bookId, noteId)

    /** Reading-time hooks of the app: session = app foreground, open-book records, user activity. */
    class ReadingTracker internal constructor() {
        // Each method forwards one lifecycle or activity signal to readingStatManager. The first
        // call creates that manager.
        fun begin() = readingStatManager.onAppForeground()
        fun end() = readingStatManager.onAppBackground()
        fun flushPending() = readingStatManager.flushOfflineRecords()
        fun onUserActive(bookId: String) = readingStatManager.onReadTouch(bookId)
        fun pause() = readingStatManager.onReaderPagePause()
        fun resume(bookId: String) = readingStatManager.onReaderPageResume(bookId)
    }

    /** The reading-time timer of the open reader page. */
    fun readingTimer(): ReadingTracker = session

    /** The book being read: [ReadingBook.book] is its info, or null when none is open. */
    class ReadingBook internal constructor(val book: ReadingBookInfo?)

    /**
     * Yields null when the flow or its current value is null. Otherwise it wraps the info in a new
     * ReadingBook on each call.
     */
    fun currentSession(): ReadingBook? = ReaderRepository.getReadingBookInfoFlow()?.value?.let { ReadingBook(it) }

    /**
     * A single tracker, which readingTimer, openBookTracker and getReadTimeTracker all return.
     */
    val session: ReadingTracker = ReadingTracker()
    val openBookTracker: ReadingTracker
        get() = session

    fun getReadTimeTracker(): ReadingTracker = session

    object UserState {
        /** Re-reads the signed-in owner's voice preferences and the server resource lists. */
        fun refresh() = prepareResource()
    }

    /**
     * Returns the one UserState object, whose refresh reruns prepareResource.
     */
    fun userState(): UserState = UserState

    /** Reports that a book was opened (after any conversion tip). */
    fun onBookOpened(uri: Uri, openConfig: OpenConfig) {
        // PDF is checked before text, and anything else reports "other". "online" is true for any
        // non-blank session id, registered or not.
        emitAnalytics(ShowEvent("Reader_Open_Book", mapOf("type" to (if (DocumentUriUtils.isPdf(uri)) "pdf" else if (DocumentUriUtils.isTxt(uri)) "txt" else "other"), "online" to openConfig.onlineBookSessionId.isNotBlank().toString())))
    }

    internal fun getMediaServiceFacade(): MediaServiceFacade {
        // The facade is owned by ReaderRepository, and readingStatManager uses the same instance.
        return ReaderRepository.mediaService
    }
}
