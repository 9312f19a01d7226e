/*
 * Runs chunked speech synthesis behind one static API. Callers feed text units or batches into
 * ChunkSendTextManager; a single background consumer takes ChunkTask items from it, passes each to
 * a shared ChunkSynthesizeSession and forwards the returned packets to PlayerController, which
 * also receives the playback commands relayed here. An integer generation counter is bumped by
 * start, stop, failure and retry, and each consumer run is tagged with its value, so packets,
 * errors and completions from an older run are dropped. activeGeneration and pendingGeneration
 * keep at most one consumer loop live, launching a newer one only after the older exits. When a
 * chunk cannot be retried, the cycle pauses with a failure id that the listener answers through
 * retryExternal or abortExternal, and listener callbacks are posted to the main thread.
 */
package com.zenvivo.customSynthesize.library.middleware;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.zenvivo.customSynthesize.library.bean.VoiceBean;
import com.zenvivo.customSynthesize.library.chunk.ChunkAudioCache;
import com.zenvivo.customSynthesize.library.chunk.ChunkEventLogger;
import com.zenvivo.customSynthesize.library.chunk.ChunkInput;
import com.zenvivo.customSynthesize.library.chunk.ChunkPlaybackBufferEvent;
import com.zenvivo.customSynthesize.library.chunk.ChunkRequestFactory;
import com.zenvivo.customSynthesize.library.chunk.ChunkSendTextManager;
import com.zenvivo.customSynthesize.library.chunk.ChunkState;
import com.zenvivo.customSynthesize.library.chunk.ChunkSynthesizeSession;
import com.zenvivo.customSynthesize.library.chunk.ChunkTask;
import com.zenvivo.customSynthesize.library.chunk.ChunkTextListener;
import com.zenvivo.customSynthesize.library.chunk.PacketNavigationListener;
import com.zenvivo.customSynthesize.library.chunk.PacketNavigationResult;
import com.zenvivo.customSynthesize.library.chunk.PlayerController;
import com.zenvivo.customSynthesize.library.chunk.TextSource;
import com.zenvivo.customSynthesize.library.chunk.TtsChunk;
import com.zenvivo.customSynthesize.library.config.SynthesizeMode;

import com.zenvivo.customSynthesize.library.config.ChunkConfig;
import common.DebugLog;
import callback.ChunkSessionCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import tts2.SynthesizeHelper;

// MiddleWare 对外代理：管理 Chunk 后台补料线程、播放队列、失败恢复与播放控制转发。
public class ChunkSessionProxy {
    ///////////////////////////////////////////////////////////////////////////
    // 全局状态
    ///////////////////////////////////////////////////////////////////////////

    /** 后台消费线程池，逐个取出 ChunkTask 交给合成会话 */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    /** 跨线程可见的生成号，用于丢弃 stop/retry 之后返回的陈旧 PCM 包 */
    private static final AtomicInteger generation = new AtomicInteger();

    /** 当前已进入 consumeChunks 的消费线程代号，用于避免旧线程与新线程重叠运行 */
    private static final AtomicInteger activeGeneration = new AtomicInteger();

    /** 最近退出的消费线程代号，仅用于诊断日志 */
    private static final AtomicInteger exitedGeneration = new AtomicInteger();

    /** 外部重试追踪所用的单调失败编号 */
    private static final AtomicLong failureCounter = new AtomicLong();

    /** 将回调投递到主线程 */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Guards start, stop and the consumer launch bookkeeping (running, pendingGeneration,
     * activeGeneration), so a launch decision cannot interleave with the exit of the previous
     * consumer. retryGap takes this lock while already holding the class monitor.
     */
    private static final Object lock = new Object();

    /**
     * Shared by every consumer generation; stop(), failCycle and the consumer's own exception path
     * all call its stop().
     */
    private static final ChunkSynthesizeSession chunkSynthesizer = new ChunkSynthesizeSession();

    /**
     * Written by start() under lock; voiceBean is replaced by a default VoiceBean when start()
     * receives null.
     */
    private static Context appContext;
    private static VoiceBean voiceBean;
    /**
     * Volatile so the consumer and Handler threads see the latest value; each user reads it once
     * into a local before posting, so a later setListener(null) cannot affect a post already in
     * progress.
     */
    private static volatile ChunkSessionCallback listener;
    private static volatile PositionProvider positionProvider;
    /**
     * Set by start() or a retry and cleared by stop() or failCycle; together with generation it
     * decides whether a consumer, packet or callback is still current.
     */
    private static volatile boolean running;
    /**
     * Generation waiting to be launched, with 0 meaning none; set together with running by start
     * and retries, and reset to 0 by stop, failCycle and tryLaunchConsumer.
     */
    private static volatile int pendingGeneration;
    /**
     * True between failCycle and the retry or abort that resolves it; while it is set,
     * ensureStarted and canControlPlayback still accept calls even though running is false.
     */
    private static volatile boolean failurePending;
    /**
     * The chunk whose failure ended the cycle, kept so retryGap can rebuild it and abortExternal
     * can report the error code and message stored on it.
     */
    private static volatile ChunkTask deferredChunk;
    /**
     * Id given to the listener by failCycle; retryExternal and abortExternal act only when passed
     * this exact value, and 0 means no failure is pending.
     */
    private static volatile long pendingFailureId;

    /**
     * Marks the text stream as finished: the send manager drains what is buffered for voiceBean,
     * then the player is told no more input will arrive. Accepted while running or while a failure
     * is pending.
     */
    public static void endInput() {
        if (!ensureStarted("markInputEnded", true)) {
            return;
        }
        ChunkEventLogger.logWarnEvent("PROXY_INPUT_ENDED", "reader reached end, drain pending tail");
        ChunkSendTextManager.getInstance().endInput(voiceBean);
        PlayerController.getInstance().onInputFinished();
    }

    /**
     * Reports a failure to supply more input as a buffering start with code -2603 on the player,
     * using a default message when none is given. Ignored when no session is active.
     */
    public static void reportInputFeedFailure(String message) {
        if (!canControlPlayback("notifyInputFeedFailed")) {
            return;
        }
        if (TextUtils.isEmpty(message)) {
            message = "SSML 补料失败";
        }
        ChunkEventLogger.logDebugEvent("PROXY_INPUT_FEED_FAILED", "message=" + message);
        PlayerController.getInstance().onBufferingStart(-2603, message);
    }

    public interface PositionProvider {
        int getPosition();
    }

    ///////////////////////////////////////////////////////////////////////////
    // 播放位置
    ///////////////////////////////////////////////////////////////////////////

    public static int currentPosition(VoiceBean bean) {
        // Reads the volatile provider once into a local, so a concurrent stop() clearing it cannot
        // change it between the check and the call; a RuntimeException from the provider yields
        // position 0.
        PositionProvider provider = positionProvider;
        if (provider == null) {
            return bean.getSampleRate();
        }
        try {
            return provider.getPosition();
        } catch (RuntimeException ignored) {
            return 0;
        }
    }

    /**
     * Pause and resume only forward to PlayerController, and both are accepted while running or
     * while a failure is pending.
     */
    public static void resume() {
        if (!canControlPlayback("resumeSpeaking")) {
            return;
        }
        ChunkEventLogger.logWarnEvent("PROXY_RESUME", "resume");
        PlayerController.getInstance().resume();
    }

    /**
     * Queues one unit (passing true to appendUnit) and starts playback at it through
     * PlayerController.speak. Nothing is queued when the session is not started or the unit fails
     * validateUnit; both cases post an error to the session listener.
     */
    public static void speakUnit(ChunkInput unit, boolean isForward, boolean flushImmediately) {

        if (!ensureStarted("speak", true)) {
            return;
        }
        if (!validateUnit(unit, "PROXY_SPEAK_SKIP")) {
            return;
        }
        ChunkEventLogger.logWarnEvent("PROXY_SPEAK",
                "unitId=" + unit.getText() + ", textLen=" + unit.getLanguage().length()
                + ", isForward=" + isForward
                + ", flushImmediately=" + flushImmediately);
        ChunkSendTextManager.getInstance().appendUnit(unit, true, voiceBean);
        // The unit is appended before the flush, so the flush already includes it.
        if (flushImmediately) {
            ChunkSendTextManager.getInstance().flush(voiceBean);
        }
        PlayerController.getInstance().speak(unit, isForward);

    }

    /**
     * Appends a unit without starting playback and answers through textListener: -2404 when not
     * started, -2302 when validation fails, otherwise onChunkStart if the manager accepted the
     * unit, or onChunkDone if appendUnit returned false. In both failure cases the session
     * listener also receives a posted error.
     */
    public static void appendUnit(ChunkInput unit, ChunkTextListener textListener) {

        if (!ensureStarted("appendTextUnit", true)) {
            textListener.onChunkError(unit.getText(), -2404, "请先调用 startSynthesis() 启动 Chunk 合成播放链路");
            return;
        }
        if (!validateUnit(unit, "PROXY_APPEND_SKIP")) {
            textListener.onChunkError(unit.getText(), -2302, "合成文本为空");
            return;
        }
        boolean appended = ChunkSendTextManager.getInstance().appendUnit(unit, false, voiceBean);
        ChunkEventLogger.logWarnEvent("PROXY_APPEND",
                "unitId=" + unit.getText()
                + ", textLen=" + unit.getLanguage().length()
                + ", appended=" + appended);
        if (appended) {
            textListener.onChunkStart(unit.getText());
        } else {
            textListener.onChunkDone(unit.getText());
        }
    }

    /**
     * The player reports the navigation result through a callback, and dispatchResult posts it to
     * the main thread. Without an active session the listener gets NO_ACTIVE_PACKET, also posted
     * to the main thread.
     */
    public static void playNextUnit(PacketNavigationListener navigationListener) {
        if (!canControlPlayback("playNextTextUnitAsync")) {
            dispatchResult(navigationListener, PacketNavigationResult.NO_ACTIVE_PACKET);
            return;
        }
        PlayerController.getInstance().navigateNext(result -> onNextUnitResult(navigationListener, result));
    }

    /**
     * Mirror of playNextUnit for the previous unit, with the same NO_ACTIVE_PACKET answer when no
     * session is active.
     */
    public static void playPreviousUnit(PacketNavigationListener navigationListener) {
        if (!canControlPlayback("playPreviousTextUnitAsync")) {
            dispatchResult(navigationListener, PacketNavigationResult.NO_ACTIVE_PACKET);
            return;
        }
        PlayerController.getInstance().navigatePrevious(result -> deliverPreviousResult(navigationListener, result));
    }

    private static void onNextUnitResult(PacketNavigationListener navigationListener, PacketNavigationResult result) {
        // 跳转结果切到主线程后再回调给调用方。
        ChunkEventLogger.logWarnEvent("PROXY_NAV_NEXT_UNIT", "result=" + result);
        dispatchResult(navigationListener, result);
    }

    private static void deliverPreviousResult(PacketNavigationListener navigationListener, PacketNavigationResult result) {
        ChunkEventLogger.logWarnEvent("PROXY_NAV_PREVIOUS_UNIT", "result=" + result);
        dispatchResult(navigationListener, result);
    }

    /**
     * Runs on the main thread; postError is its only caller.
     */
    private static void reportError(ChunkSessionCallback scope, String unitId, int code, String message) {
        scope.onChunkFailed(unitId, code, message);
    }

    /**
     * Posted by failCycle; the receiver resolves the failure by calling retryExternal or
     * abortExternal with failureId.
     */
    private static void reportCycleFailure(ChunkSessionCallback scope, long failureId, String chunkId, int code, String message) {
        scope.onChunkCycleFailed(failureId, chunkId, code, message);
    }

    public static void pauseSpeaking() {
        if (!canControlPlayback("pauseSpeaking")) {
            return;
        }
        ChunkEventLogger.logWarnEvent("PROXY_PAUSE", "pause");
        PlayerController.getInstance().pause();
    }

    /**
     * stop() resets the provider to null, so the factory has to be set again after each stop.
     */
    public static void setChunkRequestFactory(ChunkRequestFactory factory) {
        ChunkSendTextManager.getInstance().setChunkProvider(factory);
    }

    public static void setPositionProvider(PositionProvider provider) {
        positionProvider = provider;
    }

    /**
     * Caches the batch, queues its valid units in order and starts playback at the first unit. The
     * first unit gates the whole batch: if it fails validation nothing is queued, while later
     * invalid units are only dropped. Example: units [A, B failing validateUnit, C] queue [A, C]
     * and speak A; units [B, A] queue nothing.
     */
    public static void speakBatch(TextSource batch, boolean isForward, boolean flushImmediately) {
        if (!ensureStarted("speakBatch", true)) {
            return;
        }
        // An empty batch returns without notifying any listener; only a debug event is logged.
        if (batch.getUnits().isEmpty()) {
            ChunkEventLogger.logDebugEvent("PROXY_SPEAK_BATCH_SKIP", "reason=emptyBatch");
            return;
        }
        ChunkInput firstUnit = batch.getUnits().get(0);
        if (!validateUnit(firstUnit, "PROXY_SPEAK_BATCH_SKIP")) {
            return;
        }
        ChunkEventLogger.logWarnEvent("PROXY_SPEAK_BATCH",
                "batchId=" + batch.getId()
                + ", inputMode=" + batch.getMode()
                + ", unitCount=" + batch.getUnits().size()
                + ", firstUnit=" + firstUnit.getText()
                + ", flushImmediately=" + flushImmediately);
        // cacheBatch receives the whole batch, including units later dropped by validation.
        ChunkSendTextManager.getInstance().cacheBatch(batch);
        List<ChunkInput> segments = new ArrayList<>();
        segments.add(firstUnit);
        for (int i = 1; i < batch.getUnits().size(); i++) {
            ChunkInput segment = batch.getUnits().get(i);
            if (validateUnit(segment, "PROXY_SPEAK_BATCH_UNIT_SKIP")) {
                segments.add(segment);
            }
        }
        ChunkSendTextManager.getInstance().appendUnits(segments, true, voiceBean);
        if (flushImmediately) {
            ChunkSendTextManager.getInstance().flush(voiceBean);
        }
        PlayerController.getInstance().speak(firstUnit, isForward);
    }

    /**
     * Batch counterpart of appendUnit: every valid unit is appended without starting playback, and
     * textListener hears onChunkStart if at least one unit was appended, otherwise onChunkDone,
     * both keyed by firstUnitId. An unstarted session or an empty batch is reported through
     * onChunkError with an empty unit id.
     */
    public static void appendBatch(TextSource batch, ChunkTextListener textListener) {

        if (!ensureStarted("appendBatch", true)) {
            textListener.onChunkError("", -2404, "请先调用 startSynthesis() 启动 Chunk 合成播放链路");
            return;
        }
        if (batch.getUnits().isEmpty()) {
            textListener.onChunkError("", -2302, "合成文本为空");
            return;
        }
        ChunkSendTextManager.getInstance().cacheBatch(batch);
        List<ChunkInput> segments = new ArrayList<>();
        // Holds getText() of the first non-null unit whose getText() is non-empty, even if that
        // unit then fails validation. Example: [null, U1 with text u1 and blank language, U2 with
        // text u2] gives firstUnitId u1 and appends only U2.
        String firstUnitId = "";
        for (int i = 0; i < batch.getUnits().size(); i++) {
            ChunkInput segment = batch.getUnits().get(i);
            if (TextUtils.isEmpty(firstUnitId)) {
                firstUnitId = segment == null ? "" : segment.getText();
            }
            if (validateUnit(segment, "PROXY_APPEND_BATCH_SKIP")) {
                segments.add(segment);
            }
        }
        // appendUnits returns a count, and any value above zero counts as appended.
        boolean appended = ChunkSendTextManager.getInstance().appendUnits(segments, false, voiceBean) > 0;
        ChunkEventLogger.logWarnEvent("PROXY_APPEND_BATCH",
                "batchId=" + batch.getId()
                + ", inputMode=" + batch.getMode()
                + ", unitCount=" + batch.getUnits().size()
                + ", appendedAny=" + appended);
        if (appended) {
            textListener.onChunkStart(firstUnitId);
        } else {
            textListener.onChunkDone(firstUnitId);
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // 监听器管理
    ///////////////////////////////////////////////////////////////////////////

    public static void setListener(ChunkSessionCallback newListener) {
        // Stored here for the proxy's own error and failure posts, and also handed to
        // PlayerController.
        listener = newListener;
        PlayerController.getInstance().setListener(newListener);
    }

    public static void setSpeed(float speed) {
        PlayerController.getInstance().setVolume(speed);
    }

    /**
     * Binds the context and voice settings, switches ChunkConfig to CHUNK mode, initializes the
     * player at volume 1 and, when the network is up, requests a new consumer generation. A
     * repeated start while the same generation's consumer runs and nothing is pending stops after
     * that reset. Without a network the listener gets -2001 and no consumer starts. A null context
     * throws before any state changes.
     */
    public static void start(Context context, VoiceBean bean) {
        if (context == null) {
            throw new IllegalArgumentException("Context 参数不可以为空");
        }
        synchronized (lock) {
            appContext = context.getApplicationContext();
            voiceBean = bean == null ? new VoiceBean() : bean;
            // Clears any pending failure, so a failure id issued before this call no longer
            // matches in retryExternal or abortExternal.
            failurePending = false;
            deferredChunk = null;
            pendingFailureId = 0L;
            ChunkConfig.getInstance().setSynthesizeMode(SynthesizeMode.CHUNK);
            ChunkEventLogger.logWarnEvent("PROXY_START",
                    "voiceBean=" + voiceBean
                    + ", ip=" + ChunkConfig.getInstance().getIp()
                    + ", port=" + ChunkConfig.getInstance().getPort()
                    + ", audioType=" + ChunkConfig.getInstance().getAudioType()
                    + ", modelNumber=" + ChunkConfig.getInstance().getModelNumber()
                    + ", language=" + ChunkConfig.getInstance().getLanguage());
            PlayerController.getInstance().initialize(appContext);
            PlayerController.getInstance().setVolume(1.f);
            if (SynthesizeHelper.isNetworkConnected(context)) {
                // 同一代消费线程已在运行且没有待启动的 generation 时不重复发车。
                if (running && activeGeneration.get() == generation.get() && pendingGeneration == 0) {
                    ChunkEventLogger.logWarnEvent("PROXY_START_SKIP", "consumer already running");
                    return;
                }
                // Bumping generation makes everything still arriving for an older run fail
                // isCurrentGeneration. Example: with consumer 3 running, stop() moves generation
                // to 4 and start() then moves it to 5 and sets pendingGeneration to 5.
                // tryLaunchConsumer defers while activeGeneration is 3, and consumer 3's exit
                // launches generation 5.
                int taskCap = generation.incrementAndGet();
                running = true;
                pendingGeneration = taskCap;
                ChunkEventLogger.logWarnEvent("PROXY_START_REQUEST",
                        "generation=" + taskCap
                        + ", activeGeneration=" + activeGeneration.get()
                        + ", exitedGeneration=" + exitedGeneration.get());
                tryLaunchConsumer("start");
            } else {
                // No consumer is started here, and the error is posted only if a listener is set.
                ChunkSessionCallback currentListener = getListener();
                if (currentListener != null)
                    postError(currentListener, "", -2001, "网络状态不可用");
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // 生命周期
    ///////////////////////////////////////////////////////////////////////////

    public static void stop() {
        // Ends the session. running false plus a generation bump invalidate the current consumer
        // and every callback it registered, pending failure and launch state are discarded, and
        // synthesis, player, send manager and audio cache are reset. The position provider and
        // chunk factory are cleared too, so both have to be installed again before the next
        // session.
        synchronized (lock) {
            positionProvider = null;
            ChunkEventLogger.logWarnEvent("PROXY_STOP", "stop");
            running = false;
            failurePending = false;
            deferredChunk = null;
            pendingFailureId = 0L;
            // Incremented rather than reset, so each later start() gets a value no older consumer
            // can match.
            generation.incrementAndGet();
            pendingGeneration = 0;
            chunkSynthesizer.stop();
            PlayerController.getInstance().stop();
            ChunkSendTextManager.getInstance().setChunkProvider(null);
            ChunkSendTextManager.getInstance().reset();
            ChunkAudioCache.getInstance().clearCache();
        }
    }

    /**
     * Called from the consumer thread when a chunk cannot be retried. It parks the chunk in
     * deferredChunk under a new failure id and bumps generation so nothing from the failed run is
     * accepted. It then stops synthesis and suspends the send manager, and finally posts
     * onChunkCycleFailed or, with no listener, aborts at once. It holds the class monitor, which
     * retryGap and abortExternal also hold, so the pending fields change as one step relative to
     * them.
     */
    private static synchronized void failCycle(int taskCycle, ChunkTask chunk, int code, String message) {
        String chunkId = chunk == null ? "" : chunk.getTaskId();
        // The counter starts at 0 and is incremented before use, so the first id is 1 and 0 can
        // stand for none.
        long failureId = failureCounter.incrementAndGet();
        ChunkEventLogger.logErrorEvent("PROXY_CYCLE_FAIL",
                "failureId=" + failureId +
                ", chunkId=" + chunkId +
                ", code=" + code +
                ", generation=" + taskCycle +
                ", message=" + message);
        running = false;
        failurePending = true;
        deferredChunk = chunk;
        pendingFailureId = failureId;
        generation.incrementAndGet();
        pendingGeneration = 0;
        chunkSynthesizer.stop();
        ChunkSendTextManager.getInstance().suspendForExternalRetry();
        ChunkSessionCallback current = getListener();
        if (current != null) {
            mainHandler.post(() -> reportCycleFailure(current, failureId, chunkId, code, message));
        } else {
            // With no listener nothing can answer, so the failure is resolved immediately through
            // abortExternal; the class monitor is reentrant, so this nested synchronized call does
            // not block.
            abortExternal(failureId);
        }
    }

    /**
     * Outcome of retryGap; only REBUILD_UNAVAILABLE means no consumer generation was launched.
     */
    public enum RetryResult {
        RETRY_STARTED,
        /// The pending retry text is already covered; playback continues without rebuild.
        ALREADY_COVERED,
        REBUILD_UNAVAILABLE
    }

    /**
     * Resumes after failCycle; requireFailureId true demands the exact pending id, false retries
     * whichever chunk is deferred. buildGapRetry decides the path. If the text is already covered,
     * the chunk is completed and a new generation launched. If a retry chunk is built, it is
     * reset, queued at the head and a new generation launched. Otherwise the pending failure is
     * dropped without launching.
     */
    public static synchronized RetryResult retryGap(long failureId, boolean requireFailureId) {
        // Refused while running; each successful path below sets running itself and starts a fresh
        // generation.
        if (running) {
            ChunkEventLogger.logWarnEvent("PROXY_GAP_RETRY_SKIP", "reason=running");
            return RetryResult.REBUILD_UNAVAILABLE;
        }
        // Example: with pendingFailureId 7, a request for 6 or 0 is refused and 7 passes. A
        // successful retry clears pendingFailureId, so repeating 7 afterwards is refused.
        if (requireFailureId && (failureId == 0L || failureId != pendingFailureId)) {
            ChunkEventLogger.logWarnEvent("PROXY_EXTERNAL_RETRY_SKIP",
                    "reason=staleFailureId" +
                    ", requested=" + failureId +
                    ", pending=" + pendingFailureId);
            return RetryResult.REBUILD_UNAVAILABLE;
        }
        ChunkTask chunk = deferredChunk;
        if (chunk == null) {
            ChunkEventLogger.logWarnEvent("PROXY_GAP_RETRY_SKIP", "reason=noDeferredChunk");
            return RetryResult.REBUILD_UNAVAILABLE;
        }
        ChunkSendTextManager.BuildResult build = ChunkSendTextManager.getInstance().buildGapRetry(chunk, 0);
        if (build.getStatus() == ChunkSendTextManager.GapRetryBuildStatus.ALREADY_COVERED) {
            // 失败文本已被覆盖，无需重新合成，直接恢复消费线程。
            ChunkEventLogger.logWarnEvent("PROXY_GAP_RETRY_SKIP",
                    "chunkId=" + chunk.getTaskId()
                    + ", reason=alreadyCovered");
            deferredChunk = null;
            pendingFailureId = 0L;
            failurePending = false;
            ChunkSendTextManager.getInstance().completeChunk(chunk.getTaskId());
            // Launch bookkeeping is done under lock, as in start(), so it cannot interleave with
            // onConsumerExit on the consumer thread.
            synchronized (lock) {
                int taskCap = generation.incrementAndGet();
                running = true;
                pendingGeneration = taskCap;
                tryLaunchConsumer("external_retry_already_covered");
            }
            return RetryResult.ALREADY_COVERED;
        }
        if (build.getStatus() != ChunkSendTextManager.GapRetryBuildStatus.RETRY_READY) {
            // 无法构建重试任务时清除失败态并返回不可重建。
            ChunkEventLogger.logDebugEvent("PROXY_GAP_RETRY_SKIP",
                    "chunkId=" + chunk.getTaskId()
                    + ", reason=" + build.getStatus());
            // The failure is cleared without launching and running stays false, so later input
            // calls fail ensureStarted until start() runs again.
            deferredChunk = null;
            failurePending = false;
            pendingFailureId = 0L;
            return RetryResult.REBUILD_UNAVAILABLE;
        }
        // The rebuilt chunk is reset to PENDING with index 0 and no packet id, which also clears
        // the code and message that errorCodeOf and errorMessageOf read from those fields. It is
        // then queued at the head, so the new consumer takes it before later text.
        ChunkTask retry = build.getChunk();
        retry.setState(ChunkState.PENDING);
        retry.setCurrentIndex(0);
        retry.setCurrentPacketId(null);
        ChunkSendTextManager.getInstance().offerFirstChunk(retry);
        deferredChunk = null;
        pendingFailureId = 0L;
        failurePending = false;
        synchronized (lock) {
            int taskCap = generation.incrementAndGet();
            running = true;
            pendingGeneration = taskCap;
            ChunkEventLogger.logDebugEvent("PROXY_EXTERNAL_RETRY_START",
                    "chunkId=" + retry.getTaskId()
                    + ", generation=" + taskCap
                    + ", retry=" + retry.getProcessedCount()
                    + ", activeGeneration=" + activeGeneration.get());
            tryLaunchConsumer("external_retry");
        }
        return RetryResult.RETRY_STARTED;
    }

    /** Boolean wrapper: a retry whose text is already covered also counts as started. */
    public static synchronized boolean retryExternal(long failureId) {
        return retryGap(failureId, true) != RetryResult.REBUILD_UNAVAILABLE;
    }

    /**
     * Gives up on the pending failure. Only a non-zero id equal to pendingFailureId with a
     * deferred chunk present clears the failure state, calls clearKeepOrder(null) and reports the
     * chunk's stored code and message to the player through onSynthesisFailed; any other call
     * returns false. running is left false, so the session accepts no input until start().
     */
    public static synchronized boolean abortExternal(long failureId) {
        if (failureId != 0L && failureId == pendingFailureId && deferredChunk != null) {
            ChunkTask chunk = deferredChunk;
            int code = errorCodeOf(chunk);
            String message = errorMessageOf(chunk);
            deferredChunk = null;
            pendingFailureId = 0L;
            failurePending = false;
            ChunkSendTextManager.getInstance().clearKeepOrder(null);
            PlayerController.getInstance().onSynthesisFailed(chunk.getTaskId(), code, message);
            return true;
        }
        ChunkEventLogger.logWarnEvent("PROXY_EXTERNAL_ABORT_SKIP",
                "requested=" + failureId + ", pending=" + pendingFailureId);
        return false;
    }

    /**
     * Not gated by ensureStarted, so it returns the player's snapshot even without a session.
     */
    public static ChunkPlaybackBufferEvent getSessionState() {
        return PlayerController.getInstance().getSnapshot();
    }

    /**
     * Forces buffered text out for voiceBean; uses the same start gate as the other input calls.
     */
    public static void flush() {
        if (!ensureStarted("flush", true)) {
            return;
        }
        ChunkEventLogger.logWarnEvent("PROXY_FLUSH", "manual flush, should only be used for bootstrap/end/critical underrun");
        ChunkSendTextManager.getInstance().flush(voiceBean);
    }

    private static ChunkSessionCallback getListener() {
        return listener;
    }

    /**
     * True only while running and while taskCap is the latest generation. Each consumer step and
     * each synthesis callback checks it, which is how work from before a stop, restart, failure or
     * retry is discarded.
     */
    private static boolean isCurrentGeneration(int taskCap) {
        return running && taskCap == generation.get();
    }

    /**
     * Input gate: passes while running or while a failure is pending; otherwise it logs and, when
     * notifyError is set and a listener exists, posts -2404.
     */
    private static boolean ensureStarted(String action, boolean notifyError) {
        if (running || failurePending) {
            return true;
        }
        ChunkEventLogger.logDebugEvent("PROXY_NOT_STARTED", action + " ignored, call startSynthesis() first");
        if (notifyError && !failurePending) {
            ChunkSessionCallback current = getListener();
            if (current != null) {
                postError(current, "", -2404, "请先调用 startSynthesis() 启动 Chunk 合成播放链路");
            }
        }
        return false;
    }

    /**
     * Same gate as ensureStarted, but it only logs and never notifies the listener.
     */
    private static boolean canControlPlayback(String action) {
        if (running || failurePending) {
            return true;
        }
        ChunkEventLogger.logDebugEvent("PROXY_PLAYBACK_CONTROL_SKIP",
                action + " ignored, no active playback session");
        return false;
    }

    public static boolean isSpeaking() {
        return PlayerController.getInstance().isPaused();
    }

    // 单元 id 或文本为空时跳过该单元并通知监听器。
    private static boolean validateUnit(ChunkInput unit, String skipReason) {
        // Example: a unit with getText() u1 and getLanguage() of only spaces fails the second
        // check and posts -2302 for u1; a null unit fails the first check and posts -2000 with an
        // empty id.
        if (unit == null || TextUtils.isEmpty(unit.getText())) {
            ChunkEventLogger.logDebugEvent(skipReason, "reason=emptyUnitId");
            ChunkSessionCallback current = getListener();
            if (current != null)
                postError(current, "", -2000, "unitId 为空");
            return false;
        }
        if (unit.getLanguage() == null || TextUtils.isEmpty(unit.getLanguage().trim())) {
            ChunkEventLogger.logDebugEvent(skipReason, "unitId=" + unit.getText() + ", reason=empty");
            ChunkSessionCallback current = getListener();
            if (current != null)
                postError(current, unit.getText(), -2302, "合成文本为空");
            return false;
        }
        return true;
    }

    /**
     * Body of one consumer generation on the executor thread. It loops while taskCap is current,
     * takes chunks from the send manager and synthesizes each one. After synthesis it retries a
     * FAILED chunk through the send manager or ends the cycle through failCycle. However the loop
     * ends, the finally block frees the consumer slot.
     */
    private static void consumeChunks(int taskCap) {

        // 主链路：逐 Chunk 交给合成会话，并把返回的包喂给 PlayerController。
        try {
            while (isCurrentGeneration(taskCap)) {
                try {
                    // takeChunk can throw InterruptedException, which the outer catch handles; a
                    // null result just re-tests the generation.
                    ChunkTask chunk = ChunkSendTextManager.getInstance().takeChunk();
                    if (chunk == null) {
                        continue;
                    }
                    // Re-checked after taking the chunk, since stop, failure or a restart can
                    // change the generation between the loop test and here.
                    if (!isCurrentGeneration(taskCap)) {
                        // running=true 表示已有新的 generation；把 Chunk 放回队首交给新线程。
                        int currentGeneration = generation.get();
                        if (running && taskCap != currentGeneration) {
                            ChunkSendTextManager.getInstance().offerFirstChunk(chunk);
                            ChunkEventLogger.logDebugEvent("PROXY_CONSUME_STALE_REQUEUE",
                                    "chunkId=" + chunk.getTaskId()
                                    + ", generation=" + taskCap
                                    + ", currentGeneration=" + currentGeneration);
                            continue;
                        }
                        // 会话已停止，丢弃该 Chunk。
                        ChunkEventLogger.logWarnEvent("PROXY_CONSUME_DROP",
                                "chunkId=" + chunk.getTaskId()
                                + ", generation=" + taskCap
                                + ", currentGeneration=" + currentGeneration);
                        continue;
                    }
                    ChunkEventLogger.logWarnEvent("PROXY_CONSUME",
                            "chunkId=" + chunk.getTaskId()
                            + ", units=" + chunk.getSegments().size()
                            + ", textLen=" + chunk.getText().length());
                    // 首个有效包到达时只通知一次监听器。
                    try {
                        // A new flag for each chunk; compareAndSet lets only the first accepted
                        // packet of this chunk trigger onChunkTransportReady.
                        AtomicBoolean readyReported = new AtomicBoolean(false);
                        chunkSynthesizer.start(chunk, new ChunkSynthesizeSession.ChunkListener() {
                            @Override
                            public void onChunk(ChunkTask readyChunk, TtsChunk packet) {
                                // Packets of a superseded generation are dropped before they reach
                                // the player.
                                if (!isCurrentGeneration(taskCap)) {
                                    ChunkEventLogger.logWarnEvent("PROXY_PACKET_DROP",
                                            "chunkId=" + readyChunk.getTaskId()
                                            + ", packetId=" + packet.getPacketId()
                                            + ", generation=" + taskCap
                                            + ", currentGeneration=" + generation.get());
                                    return;
                                }
                                ChunkEventLogger.logWarnEvent("PROXY_PACKET_READY",
                                        "chunkId=" + readyChunk.getTaskId()
                                        + ", packetId=" + packet.getPacketId()
                                        + ", order=" + packet.getTextStart() + "/" + packet.getTextLength());
                                PlayerController.getInstance().onPacket(packet);
                                if (readyReported.compareAndSet(false, true)) {
                                    ChunkSessionCallback current = getListener();
                                    if (current != null) {
                                        mainHandler.post(() -> notifyChunkReady(current, readyChunk));
                                    }
                                }
                            }

                            private void notifyChunkReady(ChunkSessionCallback current, ChunkTask readyChunk) {
                                current.onChunkTransportReady(readyChunk.getTaskId());
                            }

                        }, new ChunkSynthesizeSession.ChunkErrorListener() {
                            @Override
                            public void onError(ChunkTask failedChunk, int code, String message) {
                                // Errors are only logged here; the choice between retry and
                                // failCycle is made after start() returns, from the chunk's FAILED
                                // state.
                                if (!isCurrentGeneration(taskCap)) {
                                    ChunkEventLogger.logWarnEvent("PROXY_CHUNK_FAIL_DROP",
                                            "chunkId=" + (failedChunk == null ? "-" : failedChunk.getTaskId())
                                            + ", code=" + code
                                            + ", message=" + message
                                            + ", generation=" + taskCap
                                            + ", currentGeneration=" + generation.get());
                                    return;
                                }
                                ChunkEventLogger.logDebugEvent("PROXY_CHUNK_FAIL_PENDING_RETRY",
                                        "chunkId=" + (failedChunk == null ? "-" : failedChunk.getTaskId())
                                        + ", code=" + code
                                        + ", retry=" + (failedChunk == null ? "-" : failedChunk.getProcessedCount())
                                        + ", message=" + message);
                            }
                        }, new Runnable() {
                            @Override
                            public void run() {
                                // Completion callback: marks the chunk done in the send manager
                                // unless its generation has been superseded.
                                if (!isCurrentGeneration(taskCap)) {
                                    ChunkEventLogger.logWarnEvent("PROXY_CHUNK_READY_DROP",
                                            "chunkId=" + chunk.getTaskId()
                                            + ", generation=" + taskCap
                                            + ", currentGeneration=" + generation.get());
                                    return;
                                }
                                ChunkEventLogger.logWarnEvent("PROXY_CHUNK_READY",
                                        "chunkId=" + chunk.getTaskId()
                                        + ", units=" + chunk.getSegments().size());
                                ChunkSendTextManager.getInstance().completeChunk(chunk.getTaskId());
                            }
                        });
                    } catch (Throwable t) {
                        // Example: an IllegalStateException with message closed gives
                        // IllegalStateException: closed; a null message gives only the class name.
                        String err = t.getClass().getSimpleName() + (t.getMessage() != null ? ": " + t.getMessage() : "");
                        ChunkEventLogger.logErrorChunkEvent("ChunkSessionProxy", "consumeChunks_fatal",
                                "chunkId=" + chunk.getTaskId() + ", generation=" + taskCap + ", " + err);
                        DebugLog.d("ChunkSessionProxy", "consumeChunks", "registerChunk/sendChunk unexpected: " + err);
                        // Code -2603 goes into currentIndex and the text into currentPacketId,
                        // where errorCodeOf and errorMessageOf read them, so a thrown failure
                        // takes the same retry path as a reported one.
                        chunk.setCurrentIndex(-2603);
                        chunk.setCurrentPacketId(err);
                        chunk.setState(ChunkState.FAILED);
                        chunkSynthesizer.stop();
                    }
                    // Skips the retry decision when stop or another generation took over during
                    // synthesis; the loop test then ends this consumer.
                    if (!isCurrentGeneration(taskCap)) {
                        ChunkEventLogger.logWarnEvent("PROXY_CONSUME_CANCELLED",
                                "chunkId=" + chunk.getTaskId()
                                + ", generation=" + taskCap
                                + ", currentGeneration=" + generation.get());
                        continue;
                    }
                    if (chunk.getState() == ChunkState.FAILED) {
                        // The guard lets the send manager confirm that this generation is still
                        // current before it retries.
                        boolean retry = ChunkSendTextManager.getInstance().retryChunk(chunk, new ChunkSendTextManager.RetryGuard() {
                            @Override
                            public boolean canRetry() {
                                return isCurrentGeneration(taskCap);
                            }
                        });
                        // No retry: failCycle sets running false and bumps generation, and
                        // returning here still runs onConsumerExit through finally.
                        if (!retry) {
                            failCycle(taskCap, chunk, errorCodeOf(chunk), errorMessageOf(chunk));
                            return;
                        }
                    }
                } catch (InterruptedException e) {
                    // Restores the interrupt flag before leaving the loop.
                    Thread.currentThread().interrupt();
                    ChunkEventLogger.logDebugEvent("PROXY_CONSUME_STOP", "interrupted");
                    return;
                }
            }
            ChunkEventLogger.logWarnEvent("PROXY_CONSUME_STOP",
                    "running=" + running + ", generation=" + taskCap + ", currentGeneration=" + generation.get());
        } finally {
            // Frees the slot even after an exception, so a deferred pending generation can still
            // be launched.
            onConsumerExit(taskCap);
        }
    }

    /**
     * Copies played audio into targetDir through the audio cache and returns the absolute paths;
     * an empty directory string or a non-positive delay returns an empty list without touching the
     * cache.
     */
    public static List<String> listAudioFiles(String targetDir, long persistDelayMs) {
        List<String> paths = new ArrayList<>();
        if (TextUtils.isEmpty(targetDir) || persistDelayMs <= 0) {
            return paths;
        }
        for (File file : ChunkAudioCache.getInstance().copyPlayedAudio(new File(targetDir), persistDelayMs)) {
            paths.add(file.getAbsolutePath());
        }
        return paths;
    }

    ///////////////////////////////////////////////////////////////////////////
    // 辅助方法
    ///////////////////////////////////////////////////////////////////////////

    private static int errorCodeOf(ChunkTask chunk) {
        // Example: a chunk failed by an exception carries -2603 and its exception text, and both
        // are returned as they are; a chunk with index 0 and no packet id yields -2603 and chunk
        // synthesize failed.
        if (chunk == null || chunk.getCurrentIndex() == 0) {
            return -2603;
        }
        return chunk.getCurrentIndex();
    }

    private static String errorMessageOf(ChunkTask chunk) {
        if (chunk == null || chunk.getCurrentPacketId() == null) {
            return "chunk synthesize failed";
        }
        return chunk.getCurrentPacketId();
    }

    private static void invokeResult(PacketNavigationListener navigationListener, PacketNavigationResult result) {
        // A null result is delivered as ERROR.
        navigationListener.onResult(result == null ? PacketNavigationResult.ERROR : result);
    }

    private static void postError(ChunkSessionCallback scope, String unitId, int code, String message) {
        // Every listener error is posted to the main looper, whatever thread reports it.
        mainHandler.post(() -> reportError(scope, unitId, code, message));
    }

    private static void dispatchResult(PacketNavigationListener navigationListener, PacketNavigationResult result) {
        // A null navigation listener is accepted and simply gets no result.
        if (navigationListener == null) {
            return;
        }
        mainHandler.post(() -> invokeResult(navigationListener, result));
    }

    /**
     * 消费线程退出时释放活动槽位，并在仍有待启动的 generation 时重新发车。
     */
    private static void onConsumerExit(int taskCap) {
        // Runs on the consumer thread as it exits. The slot is cleared only if it still holds this
        // generation, then a launch that tryLaunchConsumer deferred is attempted again.
        synchronized (lock) {
            if (activeGeneration.get() == taskCap) {
                activeGeneration.set(0);
            }
            exitedGeneration.set(taskCap);
            ChunkEventLogger.logWarnEvent("PROXY_CONSUMER_EXIT",
                    "generation=" + taskCap
                    + ", running=" + running
                    + ", currentGeneration=" + generation.get()
                    + ", pendingGeneration=" + pendingGeneration);
            // Relaunches only while the session runs and a launch is waiting; tryLaunchConsumer
            // drops it if the generation has moved on again.
            if (running && pendingGeneration != 0) {
                tryLaunchConsumer("consumer_exit");
            }
        }
    }

    /** 在锁内确认 pending generation 仍是当前 generation，且没有旧消费线程占用槽位后再真正 submit。 */
    private static void tryLaunchConsumer(String launchReason) {
        // Runs only under lock: start, retryGap and onConsumerExit all call it inside synchronized
        // (lock).
        int taskCap = pendingGeneration;
        if (!running || taskCap == 0) {
            ChunkEventLogger.logWarnEvent("PROXY_START_ABORT",
                    "running=" + running
                    + ", generation=" + taskCap);
            return;
        }
        // A pending value older than the current generation is cleared so the next consumer exit
        // does not retry it.
        if (taskCap != generation.get()) {
            ChunkEventLogger.logWarnEvent("PROXY_START_ABORT",
                    "reason=" + launchReason
                    + ", generation=" + taskCap
                    + ", currentGeneration=" + generation.get());
            if (pendingGeneration == taskCap) {
                pendingGeneration = 0;
            }
            return;
        }
        int activeId = activeGeneration.get();
        // Another consumer still holds the slot; pendingGeneration stays set so onConsumerExit
        // launches it once that consumer leaves.
        if (activeId != 0) {
            ChunkEventLogger.logWarnEvent("PROXY_START_DEFER",
                    "reason=" + launchReason
                    + ", pendingGeneration=" + taskCap
                    + ", activeGeneration=" + activeId);
            return;
        }
        pendingGeneration = 0;
        // 提交前先占用线程槽位，避免重复启动消费线程。
        activeGeneration.set(taskCap);
        ChunkEventLogger.logWarnEvent("PROXY_START_LAUNCH",
                "reason=" + launchReason
                + ", generation=" + taskCap
                + ", exitedGeneration=" + exitedGeneration.get());
        // taskCap is a local copy, so the submitted loop keeps its own generation after
        // pendingGeneration and generation change.
        executor.submit(() -> consumeChunks(taskCap));
    }
}
