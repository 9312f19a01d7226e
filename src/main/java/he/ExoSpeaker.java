/*
 * Plays synthesized sentences through one ExoPlayer while keeping three views of the queue in
 * step: orderList for logical order, exoPlaylistIds for the media items loaded into the player,
 * and synthesizingIds for requests still waiting on audio. Public methods post their work to a
 * dedicated HandlerThread, where speak and preload place IDs in orderList, addResult leads to
 * putResultItem loading newly cached audio, and player callbacks advance currentPlayingId.
 * syncExoPlaylist fills the player forward from the active ID and stops at the first sentence
 * lacking audio or a timestamp. Listener callbacks reach the main looper through mainHandler, and
 * internalReset clears all state after stop or error.
 */
package he;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.LruCache;

import androidx.media3.common.PlaybackException;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.common.MediaItem;
import androidx.media3.exoplayer.ExoPlayer;

import com.zenvivo.customSynthesize.library.bean.Timestamp;
import com.zenvivo.customSynthesize.library.bean.Utterance;

import com.zenvivo.customSynthesize.library.config.ChunkConfig;
import speech.SpeakListener;
import playback.CssRule;
import playback.ExoPlayerFactory;

import model.ErrorBean;
import synthesis.SynthesisError;
import synthesis.SynthesisPacket;

import speech.synthesis.SynthesizeState;

import playback.SynthesisCallback;
import com.zenvivo.customSynthesize.library.synthesize.Speaker;
import com.zenvivo.customSynthesize.library.synthesize.AuditLogger;

import tts.TtsLog;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import tts2.TtsDataManager;
import tts2.UtteranceQueue;

/**
 * One instance is shared through getInstance, and the private constructor starts the worker
 * thread, so workerHandler exists before any public method posts to it. The player itself is only
 * created after init has stored a Context.
 */
public class ExoSpeaker implements Speaker {

    /**
     * Message codes for mainHandler, each selecting one SpeakListener callback. LOADING maps to
     * onSpeakBufferingStart and SPEAK_STARTED to onSpeakBufferingEnd; onSpeakStart is driven by
     * STATE_CHANGE.
     */
    private static final int COMMAND_STATE_CHANGE = 0;
    private static final int COMMAND_STATE_PAUSED = 1;
    private static final int COMMAND_STATE_RESUMED = 2;
    private static final int COMMAND_STATE_COMPLETED = 3;
    private static final int COMMAND_STATE_STOPPED = 4;
    private static final int COMMAND_STATE_UTTERANCE_PROCESSED = 5;
    private static final int COMMAND_STATE_ERROR = 6;
    private static final int COMMAND_STATE_PACKET = 7;
    private static final int COMMAND_STATE_NORMAL_TEXT_MODE_PROGRESS = 8;
    private static final int COMMAND_STATE_LONG_TEXT_MODE_PROGRESS = 9;
    private static final int COMMAND_STATE_LOADING = 10;
    private static final int COMMAND_STATE_SPEAK_STARTED = 11;
    private static final int COMMAND_STATE_SYNTHESIS_ERROR = 12;

    private SpeakListener listener;
    private ExoPlayer player;

    private Context context;

    /**
     * Written on the caller's thread by pause and resumePlayback before their worker task runs, so
     * a startExoPlayback already queued on the worker sees the new value and skips play().
     */
    private volatile boolean paused;

    private Handler workerHandler; // ExoPlayer 专属线程
    /**
     * LruCache with the default sizeOf counts entries, so at most 500 timestamps are kept; once
     * one is evicted its ID fails isCached even if the audio file still exists, and
     * syncExoPlaylist stops filling at that ID.
     */
    protected volatile LruCache<String, Timestamp> timestampCache = new LruCache<>(500);
    protected volatile Timestamp lastTimestamp = null; // 当前播放项

    /**
     * Mirrors the is-playing state reported to handleIsPlayingChanged; it decides whether the
     * progress loop keeps rescheduling and whether long-text progress is computed.
     */
    private volatile boolean playing = false;

    /**
     * Seconds to wait for a jump target's synthesis before onSynthesisTimeout reports an error;
     * startTimeoutTask turns the default 30 into 30000 ms.
     */
    private int timeoutSeconds = 30;

    /**
     * Kept as one Runnable instance so removeCallbacks in postTimeoutRunnable and
     * cancelTimeoutCallback can find and cancel the pending post.
     */
    private final Runnable timeoutTask = this::onSynthesisTimeout;

    /**
     * Stored even before the player exists; ensureExoPlayerInitialized applies it when the player
     * is created, and applyVolumeMultiplier applies later changes.
     */
    private volatile float volumeMultiplier = 1.0f;         // 音量倍数，默认1.0

    // 关键状态维护
    private final LinkedList<String> orderList = new LinkedList<>();  // 逻辑播放顺序列表(全量跟踪)
    /**
     * Index i corresponds to the player's media item i: addIdToExoPlaylist appends to both,
     * prunePlaylist removes index 0 from both, and each clearMediaItems call in this class is
     * paired with clearing this list.
     */
    private final List<String> exoPlaylistIds = new ArrayList<>();    // ExoPlayer 物理列表追踪 (缓冲池+当前播放项)
    private final List<String> synthesizingIds = new ArrayList<>();   // 正在合成中的 ID 名单
    /**
     * Set only in handleMediaItemTransition and cleared by handleJumpToId, the STATE_ENDED branch
     * and internalReset; while it is null, getActiveId falls back to targetId.
     */
    private String currentPlayingId = null;                           // ExoPlayer 真实加载并正在处理的 ID
    private String targetId = null;                                   // 用户通过 speak 指定的起点 ID

    /**
     * Runs on the main looper, so every SpeakListener call happens there whichever thread sent the
     * message; each case checks listener for null, so messages handled before setListener are
     * ignored.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case COMMAND_STATE_CHANGE:
                    if (listener != null) {
                        listener.onSpeakStart((String) msg.obj);
                    }
                    break;
                case COMMAND_STATE_PAUSED:
                    if (listener != null) {
                        listener.onSpeakPause();
                    }
                    break;
                case COMMAND_STATE_RESUMED:
                    if (listener != null) {
                        listener.onSpeakResume();
                    }
                    break;
                case COMMAND_STATE_COMPLETED:
                    if (listener != null) {
                        listener.onSpeakFinish();
                    }
                    break;
                case COMMAND_STATE_STOPPED:
                    if (listener != null) {
                        listener.onSpeakStop();
                    }
                    break;
                case COMMAND_STATE_UTTERANCE_PROCESSED:
                    if (listener != null) {
                        String utteranceId = (String) msg.obj;
                        listener.onAudioReceiveFinish(utteranceId);
                    }
                    break;
                case COMMAND_STATE_ERROR:
                    if (listener != null) {
                        // The utterance passed along is read from UtteranceQueue when the message
                        // is handled on the main looper, not when sendError was called.
                        ErrorBean errorInfo = (ErrorBean) msg.obj;
                        listener.onError(errorInfo.getCode(), errorInfo.getMessage(), UtteranceQueue.getInstance().getProcessingUtterance());
                    }
                    break;
                case COMMAND_STATE_PACKET:
                    if (listener != null) {
                        SynthesisPacket packet = (SynthesisPacket) msg.obj;
                        listener.onAudioReceiveInfo(packet);
                    }
                    break;
                case COMMAND_STATE_NORMAL_TEXT_MODE_PROGRESS:
                    if (listener != null) {
                        Timestamp time = (Timestamp) msg.obj;
                        // sendNormalTextModeProcess always puts 1.0 under this key; the 0 default
                        // applies only if the key is absent.
                        float progress = msg.getData().getFloat("progressPercentage", 0);
                        if (time != null) {
                            listener.onSpeakProgress(progress, time.getLength(), time.getTextBegin(), time.getText());
                        }
                    }
                    break;
                case COMMAND_STATE_LONG_TEXT_MODE_PROGRESS:
                    if (listener != null) {
                        Timestamp time = (Timestamp) msg.obj;
                        // Offsets computed by processLongTextProgress, which sends this message
                        // only when wordStart is less than wordEnd.
                        int wordStart = msg.getData().getInt("wordStart", 0);
                        int wordEnd = msg.getData().getInt("wordEnd", 0);
                        if (time != null) {
                            listener.onWordRead(wordStart, wordEnd, time.getLength(), time.getTextBegin(), time.getText());
                        }
                    }
                    break;
                case COMMAND_STATE_LOADING:
                    if (listener != null) {
                        listener.onSpeakBufferingStart();
                    }
                    break;
                case COMMAND_STATE_SPEAK_STARTED:
                    if (listener != null) {
                        listener.onSpeakBufferingEnd();
                    }
                    break;
                case COMMAND_STATE_SYNTHESIS_ERROR:
                    if (listener != null) {
                        SynthesisError error = (SynthesisError) msg.obj;
                        listener.onTtsServerError(error);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Reposts itself on the worker at ChunkConfig's progress interval while isPlaying is true; the
     * chain ends at the first run after playing turns false, and stopProgressTask also removes a
     * pending run. It reports lastTimestamp, which handleSpeakChange updates on each sentence
     * change.
     */
    private final Runnable progressTask = new Runnable() {
        @Override
        public void run() {
            if (isPlaying()) {
                dispatchProgress(lastTimestamp);
                long progressIntervalMs = ChunkConfig.getInstance().getProgressIntervalMs();
                workerHandler.postDelayed(this, progressIntervalMs);
            }
        }
    };

    /**
     * Holder idiom: the instance, and with it the worker thread, is created the first time
     * getInstance touches this class.
     */
    private static abstract class SingletonHolder {
        private static final ExoSpeaker instance = new ExoSpeaker();
    }

    public static ExoSpeaker getInstance() {
        return ExoSpeaker.SingletonHolder.instance;
    }

    private ExoSpeaker() {
        startWorkerThread();
    }

    @Override
    public void preload(Utterance utterance, SynthesisCallback conversationListener) {
        // Runs on the worker in order with other posted speaker tasks; the callback result is
        // posted back to the main looper.
        workerHandler.post(() -> preloadUtterance(utterance, conversationListener));
    }

    @Override
    public void init(Context context) {
        // Keeps the application context because this singleton is held by a static field; player
        // creation is posted because the player is built and driven on the worker thread.
        this.context = context.getApplicationContext();
        TtsLog.debugTagged("init", "ExoSpeaker");
        workerHandler.post(this::initExoPlayer);
    }

    @Override
    public boolean setVolumeMultiplier(float volumeMultiplier) {
        // Negative values are refused with false; zero is accepted and silences playback.
        if (volumeMultiplier < 0) {
            TtsLog.debugTagged("setVolumeMultiplier: illegal multiplier=" + volumeMultiplier, "ExoSpeaker");
            return false;
        }
        this.volumeMultiplier = volumeMultiplier;
        workerHandler.post(this::applyVolumeMultiplier);
        return true;
    }

    /**
     * 缓存合成结果的时间戳，并在 worker 线程同步到播放列表
     */
    @Override
    public void addResult(String utteranceId, Timestamp time) {
        // 1. 缓存时间戳
        timestampCache.put(utteranceId, time);

        // 2. 同步加载到exo
        TtsLog.infoTagged("putResultItem [合成完成] -> ID: " + utteranceId + ", Text: [" + abbreviateTimestampText(utteranceId) + "]", "ExoSpeaker");
        // The timestamp is cached on the caller's thread first, so when putResultItem runs,
        // isCached can succeed for this ID as long as the audio file is present too.
        workerHandler.post(() -> putResultItem(utteranceId));
    }

    /**
     * Returns the last state pushed by the player callback, not a live query of the player.
     */
    public boolean isPlaying() {
        return playing;
    }

    @Override
    public boolean isCached(String utteranceId) {
        // Both parts are required: a file without a cached timestamp, or a timestamp without a
        // file, counts as not cached, and a null file from getAudioFile counts as missing.
        TtsDataManager ttsDataManager = TtsDataManager.getInstance();

        // 1. 检查文件
        File audio = ttsDataManager.getAudioFile(utteranceId);
        boolean isFileExists = audio != null && audio.exists();

        // 2. 检查内存中的时间戳
        Timestamp time = timestampCache.get(utteranceId);
        boolean existsTimestamp = time != null;

        boolean isCached = isFileExists && existsTimestamp;
        TtsLog.debugTagged("isCached: utteranceId=" + utteranceId + ", isCached=" + isCached
                + ", isFileExists=" + isFileExists + ", existsTimestamp=" + existsTimestamp, "ExoSpeaker");

        return isCached;
    }

    @Override
    public void stop() {
        // stopSpeaking resets all queue and player state on the worker and then reports
        // onSpeakStop on the main looper.
        workerHandler.post(this::stopSpeaking);
    }

    @Override
    public void sendPacket(SynthesisPacket packet) {
        // Audit logging runs on the caller's thread before the packet is forwarded to
        // onAudioReceiveInfo on the main looper.
        if (ChunkConfig.getInstance().isReportEnabled()) {
            AuditLogger.getInstance(SynthesizeState.appContext).onPacket(packet.getId(), packet.getData()); // 仅在开启日志上报时收集日志
        }

        Message msg = Message.obtain();
        msg.what = COMMAND_STATE_PACKET;
        msg.obj = packet;
        mainHandler.sendMessage(msg);
    }

    @Override
    public void speak(Utterance utterance, boolean isForward) {
        // isForward only decides where a new ID enters orderList, at the end when true and at the
        // front when false; IDs already in orderList keep their place.
        workerHandler.post(() -> speakUtterance(utterance, isForward));
    }

    @Override
    public void release() {

    }

    /**
     * 此函数将合成错误转发到主线程回调
     *
     * @param error SynthesisError
     */
    @Override
    public void notifySynthesisError(SynthesisError error) {
        // Unlike sendError, this only notifies onTtsServerError and leaves the queues and player
        // untouched.
        Message msg = Message.obtain();
        msg.what = COMMAND_STATE_SYNTHESIS_ERROR;
        msg.obj = error;
        mainHandler.sendMessage(msg);
    }

    @Override
    public void sendError(int code, String message) {
        // Besides notifying onError on the main looper, this posts internalReset to the worker, so
        // after any reported error the queues and player are emptied and SynthesizeState.isRunning
        // stays false until the next speak.
        TtsLog.warn("sendErrorInfo: code=" + code + ", msg=" + message);
        ErrorBean error = new ErrorBean();
        error.setCode(code);
        error.setMessage(message);
        Message msg = Message.obtain();
        msg.what = COMMAND_STATE_ERROR;
        msg.obj = error;
        mainHandler.sendMessage(msg);
        workerHandler.post(this::resetAfterError);
    }

    @Override
    public void setListener(SpeakListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean setPlayRate(float playRate) {
        // Zero and negative rates are refused; applyPlayRate sets the rate on the player only if
        // one exists when the task runs.
        if (playRate <= 0) {
            TtsLog.debugTagged("setPlayRate: illegal speed=" + playRate, "ExoSpeaker");
            return false;
        }
        workerHandler.post(() -> applyPlayRate(playRate));
        return true;
    }

    @Override
    public void pause() {
        paused = true;
        workerHandler.post(this::pauseSpeaking);
    }

    public void startTimeoutTask() {
        TtsLog.infoTagged("startTimeoutTask", "ExoSpeaker");
        // Restarts the countdown: postTimeoutRunnable removes any pending timeout before posting,
        // so repeated calls leave one timeout, due 30000 ms after the last call with the default.
        startTimeoutWithDelay(timeoutSeconds * 1000L);
    }

    @Override
    public void stopTimeoutTask() {
        TtsLog.debug("stopTimeoutTask");
        // From the worker the timeout is removed at once rather than after the tasks already
        // queued; from other threads the removal is posted.
        runOnWorkerThread(this::cancelTimeoutCallback);
    }

    /**
     * Clears paused on the calling thread, then resumeSpeaking refills if needed and plays on the
     * worker.
     */
    public void resumePlayback() {
        paused = false;
        workerHandler.post(this::resumeSpeaking);
    }

    public void sendLongTextModeProcess(Timestamp time) {
        if (time == null) {
            TtsLog.warn("sendLongTextModeProcess: time is null");
            return;
        }
        // Posted so the player position is read on the worker, where the player is driven.
        workerHandler.post(() -> processLongTextProgress(time));
    }

    /**
     * In long-text mode a null timestamp is only logged by sendLongTextModeProcess; in normal mode
     * sendNormalTextModeProcess logs and drops it.
     */
    public void dispatchProgress(Timestamp time) {
        if (ChunkConfig.getInstance().isLongTextMode()) {
            sendLongTextModeProcess(time); // 长文本合成模式
        } else {
            sendNormalTextModeProcess(time);
        }
    }

    private void initExoPlayer() {
        ensureExoPlayerInitialized(context);
    }

    private void ensureExoPlayerInitialized(Context context) {
        // Creates the player at most once. Every callback returns early while
        // SynthesizeState.isRunning is false, so the state changes caused by stop and clear in
        // internalReset do not reach the handlers.
        if (player == null) {
            player = ExoPlayerFactory.create(context, new CssRule() {
                @Override
                public void onPlaybackStateChanged(int playbackState) {
                    if (!SynthesizeState.isRunning) {
                        return;
                    }
                    handlePlaybackStateChanged(playbackState);
                }

                @Override
                public void onMediaItemTransition(MediaItem mediaItem, int reason) {
                    if (!SynthesizeState.isRunning) {
                        return;
                    }
                    if (mediaItem == null) {
                        TtsLog.warn("onMediaItemTransition: playlist becomes empty");
                        return;
                    }
                    // handleSpeakChange runs before handleMediaItemTransition so lastTimestamp
                    // already belongs to the new sentence when progress is reported for it.
                    String id = mediaItem.mediaId;

                    // 只有 exo 切换到下一个 mediaItem 时才会回调
                    TtsLog.infoTagged("ExoPlayer Transition [Reason: " + reason + "] -> ID: " + id, "ExoSpeaker");

                    // 1. 获取并设置位置/时间戳
                    handleSpeakChange(id);
                    // 2. 界面状态切换
                    handleMediaItemTransition(id);
                }

                @Override
                public void onPlayerError(PlaybackException error) {
                    if (!SynthesizeState.isRunning) {
                        return;
                    }
                    handleExoError(error);
                }

                @Override
                public void onIsPlayingChanged(boolean isPlaying) {
                    if (!SynthesizeState.isRunning) {
                        return;
                    }
                    handleIsPlayingChanged(isPlaying);
                }
            });
            // Applies a multiplier that may have been set before the player existed.
            player.setVolume(volumeMultiplier);
            TtsLog.debugTagged("ensureExoPlayerInitialized: completed", "ExoSpeaker");
        }
    }

    // ==========================================
    // 一 核心逻辑 speak -> put -> addMediaItem
    // ==========================================

    private void speakUtterance(Utterance utterance, boolean isForward) {
        // If init has not stored a Context yet no player can be created, and the request is
        // dropped with a log.
        if (context != null) {
            ensureExoPlayerInitialized(context);
        }
        if (player == null) {
            TtsLog.errorTagged("speakUtterance: exoPlayer is null, skip this task", "ExoSpeaker");
            return;
        }
        // 检查当前 ExoPlayer 的实时状态 (1:IDLE, 2:BUFFERING, 3:READY, 4:ENDED)
        String utteranceId = utterance.getUtteranceId();
        TtsLog.infoTagged("speakUtterance [指令开始] -> ID: " + utteranceId +
                ", Text: [" + summarizeUtterance(utterance) + "]" + ", isForward: " + isForward, "ExoSpeaker");

        int exoState = player.getPlaybackState();
        // The ID counts as the same if it is the sentence now playing or the pending jump target.
        // Speaking A while A is loaded and BUFFERING or READY returns early, resuming only if not
        // playing; if the player is ENDED or IDLE, or A was pruned out of exoPlaylistIds, the
        // request falls through to a fresh jump.
        boolean isSameId = TextUtils.equals(currentPlayingId, utteranceId) || TextUtils.equals(targetId, utteranceId);
        boolean isAlreadyInExo = exoPlaylistIds.contains(utteranceId);
        TtsLog.debug("speakUtterance: isSameId=" + isSameId + ", isAlreadyInExo=" + isAlreadyInExo + ", state=" + exoState);
        // 智能拦截：如果 ID 一致且没播完(非IDLE/ENDED)且已经存在，说明是重复指令
        if (isSameId && exoState != Player.STATE_ENDED && exoState != Player.STATE_IDLE && isAlreadyInExo) {
            if (!isPlaying()) {
                TtsLog.infoTagged("speakUtterance: ID匹配但未实际播放，执行恢复/启动逻辑", "ExoSpeaker");
                resumePlayback();
            } else {
                TtsLog.debugTagged("speakUtterance: 正在播放中，忽略重复指令", "ExoSpeaker");
            }
            return;
        }

        // 检查orderList
        if (!orderList.contains(utteranceId)) {
            // A backward target goes ahead of every known ID, and syncExoPlaylist then fills
            // forward from it through the IDs queued before.
            if (isForward) {
                orderList.addLast(utteranceId);
            } else {
                orderList.addFirst(utteranceId);
            }

            TtsLog.verboseTagged("speakUtterance: 逻辑队列新增 ID=" + utteranceId + ", 当前队列大小=" + orderList.size(), "ExoSpeaker");
        }

        // This re-arms the player callbacks, which return early while SynthesizeState.isRunning is
        // false. internalReset clears it after stop or error.
        SynthesizeState.isRunning = true;
        paused = false;

        // handleJumpToId rebuilds the player list from this ID even when it was already queued
        // behind the current sentence.
        handleJumpToId(utterance);
    }

    // 合成结果缓存后在 worker 线程调用
    private void putResultItem(String utteranceId) {
        // Removed before the null check so the ID no longer counts as pending even when no player
        // exists.
        synthesizingIds.remove(utteranceId);    // 从正在合成移出
        if (player == null) {
            return;
        }

        // 同步到 ExoPlayer 播放列表
        syncExoPlaylist();
        TtsLog.infoTagged("putResultItem: mExoPlaylistIds size=" + exoPlaylistIds.size() + ", mCurrentPlayingId=" + currentPlayingId, "ExoSpeaker");

        // 动态起播逻辑判定：
        // 1. 播放器空闲且该句是目标首句 -> 起播
        // 2. 播放器已播完（断档）且有新句子进入队列 -> 恢复播放
        int exoState = player.getPlaybackState();

        // Playback is only triggered when the sync actually loaded this ID; in READY or BUFFERING
        // the player is already running through its list and reaches appended items without action
        // here.
        if (exoPlaylistIds.contains(utteranceId)) {
            // In STATE_IDLE, playback starts only for the jump target. Other sentences that arrive
            // first are queued but do not start playback early.
            if (exoState == Player.STATE_IDLE) {
                TtsLog.debugTagged("putResultItem: State=" + exoState + ", Target=" + targetId + ", utteranceId=" + utteranceId, "ExoSpeaker");
                if (TextUtils.equals(targetId, utteranceId)) {
                    TtsLog.infoTagged("putResultItem: 目标首句已就绪，开始起播", "ExoSpeaker");
                    startExoPlayback();
                }
            } else if (exoState == Player.STATE_ENDED) {
                // 断档后有新句子进入队列，恢复播放
                TtsLog.infoTagged("putResultItem: 队列更新，从断档中恢复播放", "ExoSpeaker");
                // After STATE_ENDED any newly loaded sentence leads to prepare and play, not only
                // the target.
                startExoPlayback();
            }
        } else {
            TtsLog.debugTagged("putResultItem: 无需主动起播。因为当前合成的句子没有被加载物理播放列表中", "ExoSpeaker");
        }
    }

    // ==========================================
    // 二 逻辑队列管理与 ExoPlayer 物理列表同步
    // ==========================================

    private void prunePlaylist() {
        // Keeps at most two items before the current one. Example: current index 5 removes the
        // items at indices 0 to 2, leaving the current item at index 2; an index of 0 to 2 removes
        // nothing. Each removal at index 0 is mirrored in exoPlaylistIds so indices stay aligned.
        int exoHistoryLimit = 2;
        int size = player.getCurrentMediaItemIndex();
        // 只保留当前播放项之前最多两项，移除更早的过时项
        if (size > exoHistoryLimit) {
            int removeCount = size - exoHistoryLimit;
            for (int i = 0; i < removeCount; i++) {
                player.removeMediaItem(0);
                if (!exoPlaylistIds.isEmpty()) {
                    exoPlaylistIds.remove(0); // 物理移除
                }
            }
            TtsLog.debugTagged("prunePlaylist: 移除了 " + removeCount + " 个过时播放项", "ExoSpeaker");
        }
    }

    /**
     * 1. 此函数使用本地维护的utteranceId列表来控制，严格按照utteranceId列表顺序播放
     * 2. 此函数用来控制，向exo中，添加utteranceId的顺序
     */
    private void syncExoPlaylist() {
        // The anchor is the playing sentence, or the jump target when nothing has started playing.
        String anchorId = getActiveId();

        // 1. 基础有效性校验
        if (orderList.isEmpty() || anchorId == null) {
            return;
        }

        // 2. 锚点存在性校验 (锚点丢失时中止本次同步)
        if (orderList.indexOf(anchorId) < 0) {
            TtsLog.errorTagged("syncExoPlaylist: 找不到锚点 ID=" + anchorId + "，同步终止", "ExoSpeaker");
            return;
        }

        // 清理过长的顺序列表
        pruneUtteranceOrderList();
        // Looked up again because pruneUtteranceOrderList may have removed entries before the
        // anchor, shifting its index.
        int startIndex = orderList.indexOf(anchorId);
        TtsLog.verboseTagged("syncExoPlaylist [同步窗口] -> 起点 ID=" + anchorId + ", Index=" + startIndex, "ExoSpeaker");

        // 3. 执行顺序滑动窗口填充
        int fillCount = 0;
        // Scans at most 10 IDs starting with the anchor itself, and IDs already loaded still count
        // toward the 10. Example: orderList [a, b, c, d], anchor b, b and c cached, d not: b and c
        // are added if absent and the loop stops at d, so nothing past a gap is loaded.
        while (startIndex < orderList.size() && fillCount < 10) { // 每次最多向后扫描 10 个
            String utteranceId = orderList.get(startIndex);

            // 【核心保护逻辑】如果发现一个 ID 不在缓存中，立即中断扫描
            // 这样可以保证严格按顺序添加，不会跳过缺失项
            if (!this.isCached(utteranceId)) {
                TtsLog.debugTagged("syncExoPlaylist: ID=" + utteranceId + " 尚未合成，停止后续填充", "ExoSpeaker");
                break;
            }

            // 物理防重：确保不重复添加已在 exoPlaylistIds 中的项
            if (!exoPlaylistIds.contains(utteranceId)) {
                TtsLog.debugTagged("syncExoPlaylist: 向 ExoPlayer 物理队列添加第 " + (fillCount + 1) + " 项 -> " + utteranceId, "ExoSpeaker");
                addIdToExoPlaylist(utteranceId);
            }

            startIndex++;
            fillCount++;
        }
    }

    /**
     * Appends one sentence to both exoPlaylistIds and the end of the player's list; a duplicate is
     * refused, and a missing audio file leaves both lists unchanged without any error report.
     */
    private void addIdToExoPlaylist(String utteranceId) {
        // 0. 防止重复添加
        if (exoPlaylistIds.contains(utteranceId)) {
            TtsLog.warnTagged("addIdToExoInternal: duplicate add blocked -> " + utteranceId, "ExoSpeaker");
            return;
        }

        // 1. 找到 ID 对应的物理音频文件
        File file = TtsDataManager.getInstance().getAudioFile(utteranceId);

        // 2. 放入 ExoPlayer 物理播放列表
        // 如果文件不存在或者不可用，就不要放入队列中
        if (file != null && file.exists()) {
            MediaItem mediaItem = new MediaItem.Builder()
                    .setUri(Uri.fromFile(file))
                    .setMediaId(utteranceId) // 绑定 ID，切句回调时据此识别
                    .build();

            // 加入 exo 物理播放队列
            exoPlaylistIds.add(utteranceId);
            player.addMediaItem(mediaItem);

            TtsLog.debugTagged("addIdToExoInternal: " + utteranceId + " added to Exo queue", "ExoSpeaker");
        }
    }

    // ===================================================
    // 三 Exo 状态处理逻辑
    // ===================================================

    private void handleJumpToId(Utterance utterance) {
        // Makes this utterance the new start point: clearing currentPlayingId makes getActiveId
        // return the target, and the player and exoPlaylistIds are emptied together to stay
        // aligned. A cached target starts at once; otherwise loading is reported, the timeout is
        // armed and the utterance is queued for synthesis, and putResultItem starts playback when
        // its result arrives.
        String utteranceId = utterance.getUtteranceId();
        TtsLog.infoTagged("handleJumpToId: 跳转目标 -> " + utteranceId, "ExoSpeaker");

        // 1. 记录用户意图，重置当前状态
        targetId = utteranceId;
        currentPlayingId = null;

        // 2. 暴力清理 ExoPlayer
        player.stop();
        player.clearMediaItems();
        exoPlaylistIds.clear();

        // 3. 缓存命中则立即起播，否则等待合成
        if (isCached(utteranceId)) {
            TtsLog.debugTagged("handleJumpToId: 命中缓存，立即起播", "ExoSpeaker");
            syncExoPlaylist();
            startExoPlayback();
        } else {
            TtsLog.warnTagged("handleJumpToId: 无缓存，进入等待合成状态 (Show Loading)", "ExoSpeaker");
            mainHandler.sendEmptyMessage(COMMAND_STATE_LOADING);

            startTimeoutTask();

            // The request goes to UtteranceQueue even if the ID is already in synthesizingIds;
            // only the bookkeeping below avoids a duplicate entry.
            UtteranceQueue.getInstance().appendUtterance(utterance, true);

            if (!synthesizingIds.contains(utteranceId)) {
                synthesizingIds.add(utteranceId);
            }
        }
    }

    private void startExoPlayback() {
        TtsLog.debugTagged("startExoInternal", "ExoSpeaker");
        // prepare runs even when paused, so the first item loads; only play() depends on the pause
        // flag, and resumeSpeaking starts it later.
        player.prepare();

        // 仅在非暂停状态下尝试开启播放
        if (!paused) {
            player.play();
        }
    }

    // 自动切句后在worker调用
    private void handleMediaItemTransition(String id) {
        TtsLog.infoTagged("handleMediaItemTransition [切句] -> ID: " + id + ", Text: [" + abbreviateTimestampText(id) + "]", "ExoSpeaker");

        // 1. 状态登记
        String previousId = currentPlayingId;
        // targetId follows currentPlayingId so that when currentPlayingId is cleared, as on
        // STATE_ENDED, the anchor stays on the last sentence reached.
        currentPlayingId = id;
        targetId = id;

        // 2. 清理过时项
        prunePlaylist();

        // 3. 填充后续句子
        syncExoPlaylist();

        // 4. 通知上一句播放完成
        if (previousId != null && !TextUtils.equals(previousId, id)) {
            // Sent only when a different sentence preceded this one, so the first sentence after a
            // jump, with previousId null, produces no finish event.
            TtsLog.debugTagged("handleMediaItemTransition: 通知上一句播完=" + previousId, "ExoSpeaker");
            mainHandler.sendEmptyMessage(COMMAND_STATE_COMPLETED);
        }

        // The main looper delivers finish, buffering end and start in the order they are sent
        // here, ending the loading state shown by handleJumpToId.
        mainHandler.sendEmptyMessage(COMMAND_STATE_SPEAK_STARTED);

        // Audio is now playing, so the synthesis timeout armed by handleJumpToId must not fire.
        stopTimeoutTask();

        // 发送状态切换通知
        Message msg = Message.obtain();
        msg.what = COMMAND_STATE_CHANGE;
        msg.obj = id;
        mainHandler.sendMessage(msg);
    }

    // 自动切句后在worker调用
    private void handleSpeakChange(String utteranceId) {
        TtsLog.debugTagged("speakChange: utteranceId=" + utteranceId, "ExoSpeaker");
        // Without a cached timestamp, lastTimestamp keeps the previous sentence's value and the
        // progress loop goes on reporting it.
        Timestamp time = timestampCache.get(utteranceId);
        if (time != null) {
            lastTimestamp = time;
            dispatchProgress(time);
        } else {
            TtsLog.warnTagged("speakChange: 找不到 ID=" + utteranceId + " 的时间戳信息", "ExoSpeaker");
        }
    }

    private void handleIsPlayingChanged(boolean isPlaying) {
        TtsLog.debugTagged("handleIsPlayingChanged: isPlaying=" + isPlaying, "ExoSpeaker");
        // startProgressTask removes any pending run before posting, so repeated true values never
        // create a second loop.
        playing = isPlaying;
        if (isPlaying) {
            startProgressTask();
        } else {
            stopProgressTask();
        }
    }

    private void handlePlaybackStateChanged(int playbackState) {
        TtsLog.debugTagged("handleExoPlaybackStateChanged: state=" + playbackState, "ExoSpeaker");

        switch (playbackState) {
            case Player.STATE_IDLE:
                TtsLog.debugTagged("handleExoPlaybackStateChanged: IDLE (播放器已停止)", "ExoSpeaker");
                break;
            case Player.STATE_READY:
                TtsLog.debugTagged("handleExoPlaybackStateChanged: READY (可以播放)", "ExoSpeaker");
                break;
            case Player.STATE_BUFFERING:
                TtsLog.debugTagged("handleExoPlaybackStateChanged: 缓冲中...", "ExoSpeaker");
                break;
            case Player.STATE_ENDED:
                TtsLog.debugTagged("handleExoPlaybackStateChanged: 播放完成 (STATE_ENDED)", "ExoSpeaker");
                // 兜底：列表已全部播完，通知完成并清理当前状态
                if (currentPlayingId != null) {
                    // The last sentence has no following transition to report its finish, so this
                    // branch does it; targetId keeps that ID as the anchor so later syncs and
                    // putResultItem continue after it.
                    mainHandler.sendEmptyMessage(COMMAND_STATE_COMPLETED);
                    targetId = currentPlayingId;
                    currentPlayingId = null;
                }

                // 播放完成后停止超时任务
                stopTimeoutTask();
                break;
        }
    }

    private void handleExoError(PlaybackException error) {
        TtsLog.errorWithStack("handleExoError: ExoPlayer Error=", error, "ExoSpeaker");
        // Any player error goes through sendError, which also resets all state.
        sendError(-2202, "ExoPlayer Error: " + error.getErrorCodeName());
    }

    private void onSynthesisTimeout() {
        TtsLog.error("SynthesisSpeaker 合成超时");
        // Fires when no transition, end of playback or reset cancelled the timeout first;
        // sendError also resets all state.
        sendError(-2106, "网络请求超时");
    }

    // =================================
    // 四 公共工具方法
    // =================================

    private String getActiveId() {
        // 优先使用正在播放的 ID
        if (currentPlayingId != null) {
            return currentPlayingId;
        }

        return targetId;
    }

    private String summarizeUtterance(Utterance utterance) {
        if (utterance == null || TextUtils.isEmpty(utterance.getText())) {
            return "null";
        }
        String text = utterance.getText().trim();
        // Trimmed text of up to 10 characters is returned whole; longer text keeps the first and
        // last five, so "abcdefghijkl" becomes "abcde...hijkl". Used only in log lines.
        if (text.length() <= 10) {
            return text;
        }
        return text.substring(0, 5) + "..." + text.substring(text.length() - 5);
    }

    private String abbreviateTimestampText(String utteranceId) {
        // Same shortening as summarizeUtterance applied to the untrimmed cached text, falling back
        // to the ID when no timestamp or text is cached.
        Timestamp timestamp = timestampCache.get(utteranceId);
        if (timestamp == null || TextUtils.isEmpty(timestamp.getText())) {
            return "ID:" + utteranceId;
        }

        String text = timestamp.getText();
        if (text.length() <= 10) {
            return text;
        }

        // 只展示头尾各 5 个字符
        return text.substring(0, 5) + "..." + text.substring(text.length() - 5);
    }

    // ===================================================
    // 通用工具方法
    // ===================================================
    private void startWorkerThread() {
        // The player, the timeout and the progress loop all run on this thread's looper.
        HandlerThread thread = new HandlerThread("ExoPlayerThread");
        thread.start();
        workerHandler = new Handler(thread.getLooper());
    }

    private void postTimeoutRunnable(long delayMillis) {
        workerHandler.removeCallbacks(timeoutTask);
        workerHandler.postDelayed(timeoutTask, delayMillis);
    }

    private void runOnWorkerThread(Runnable task) {
        // Lets worker code cancel the timeout inline instead of queueing it behind other tasks.
        if (Looper.myLooper() == workerHandler.getLooper()) {
            task.run();
        } else {
            workerHandler.post(task);
        }
    }

    private void startTimeoutWithDelay(long ms) {
        TtsLog.debugTagged("startTimeoutTask: delay=" + ms, "ExoSpeaker");
        runOnWorkerThread(() -> postTimeoutRunnable(ms));
    }

    private void cancelTimeoutCallback() {
        workerHandler.removeCallbacks(timeoutTask);
    }

    private void startProgressTask() {
        TtsLog.debugTagged("startChangeProgressTask", "ExoSpeaker");
        workerHandler.removeCallbacks(progressTask);
        workerHandler.post(progressTask);
    }

    private void stopProgressTask() {
        TtsLog.debugTagged("stopChangeProgressTask", "ExoSpeaker");
        workerHandler.removeCallbacks(progressTask);
    }

    private void stopSpeaking() {
        TtsLog.infoTagged("stopSpeaking: 播放停止", "ExoSpeaker");
        // The reset finishes before onSpeakStop is queued, so the queues are already empty when
        // the listener hears it.
        internalReset();
        mainHandler.sendEmptyMessage(COMMAND_STATE_STOPPED);
    }

    private void pauseSpeaking() {
        // onSpeakPause is reported even when no player exists.
        if (player != null) {
            player.pause();
            TtsLog.infoTagged("pauseSpeaking: 播放暂停", "ExoSpeaker");
        }
        mainHandler.sendEmptyMessage(COMMAND_STATE_PAUSED);
    }

    private void resumeSpeaking() {
        if (player != null) {
            int state = player.getPlaybackState();
            TtsLog.infoTagged("resumeSpeaking: 当前 ExoState=" + state, "ExoSpeaker");

            // 如果播放结束了，从当前锚点重新填充队列并回到开头
            if (state == Player.STATE_ENDED) {
                syncExoPlaylist();
                this.player.seekTo(0, 0);
                this.player.prepare();
            } else if (state == Player.STATE_IDLE) {
                syncExoPlaylist();
                this.player.prepare();
            }

            this.player.play();
            TtsLog.infoTagged("resumeSpeaking: 执行 play()", "ExoSpeaker");
        }
        mainHandler.sendEmptyMessage(COMMAND_STATE_RESUMED);
    }

    private void resetAfterError() {
        TtsLog.infoTagged("sendErrorInfo: invoke internalReset", "ExoSpeaker");
        internalReset();
    }

    private void internalReset() {
        TtsLog.debugTagged("internalReset: start", "ExoSpeaker");
        // Order matters: the timeout and progress loop are cancelled first so neither fires into
        // emptied state, and isRunning is cleared before player.stop and clearMediaItems so
        // callbacks ignore the changes those calls cause. Evicting timestamps makes every ID
        // uncached afterwards.
        stopTimeoutTask();
        stopProgressTask();
        paused = false;

        SynthesizeState.isRunning = false;
        lastTimestamp = null;
        currentPlayingId = null;
        targetId = null;
        timestampCache.evictAll();

        orderList.clear();
        exoPlaylistIds.clear();
        synthesizingIds.clear();
        if (player != null) {
            player.stop();
            player.clearMediaItems();
        }
        TtsLog.debugTagged("internalReset end", "ExoSpeaker");
    }

    private void processLongTextProgress(Timestamp time) {
        if (!isPlaying()) {
            return;
        }

        try {
            // 使用 ExoPlayer 的实时播放位置
            long exoCurrentPosition = player.getCurrentPosition();
            Timestamp[] times = time.getChildren();
            // currentIndex sums the character counts of every child up to and including the one
            // containing the playback position, with SIL counted as one. Example: children "ab"
            // (start 0, end 300), SIL (300 to 400), "cd" (400 to 800) at position 500 give
            // currentIndex 5 and length 2, so wordEnd is getLength() + 5 and wordStart is
            // getLength() + 3.
            int currentIndex = 0;
            int currentWordLength = 0;
            // 遍历 children 虚拟时间轴
            for (int i = 0; i < times.length; i++) {
                Timestamp temp = times[i];
                String text = temp.getText();

                // 静音片段的文本为 "SIL"，按 1 个字符计
                if (TextUtils.equals("SIL", text)) {
                    currentIndex = currentIndex + 1;
                } else {
                    currentIndex = currentIndex + text.length();
                }

                int timeStart = temp.getStartTime();
                int timeEnd = temp.getEndTime();

                // 播放位置落在该片段的时间范围内即命中
                if (exoCurrentPosition >= timeStart && exoCurrentPosition <= timeEnd) {
                    // 记录命中片段的长度
                    currentWordLength = TextUtils.equals("SIL", text) ? 1 : text.length();
                    break;
                }
            }

            // If no child contains the position, the length stays 0, wordStart equals wordEnd and
            // nothing is sent.
            int wordEnd = time.getLength() + currentIndex;
            int wordStart = wordEnd - currentWordLength;

            if (wordStart < wordEnd) {
                // 发送到主线程
                Message message = Message.obtain();
                message.what = COMMAND_STATE_LONG_TEXT_MODE_PROGRESS;
                message.obj = time;
                message.getData().putInt("wordStart", wordStart);
                message.getData().putInt("wordEnd", wordEnd);
                mainHandler.sendMessage(message);
            }
        } catch (Exception e) {
            // Any exception is logged and that progress update is skipped.
            TtsLog.errorWithThrowable("sendLongTextModeProcess error", e);
        }
    }

    private void applyPlayRate(float playRate) {
        if (player != null) {
            try {
                player.setPlaybackParameters(new PlaybackParameters(playRate));
                TtsLog.debugTagged("setPlayRate 成功生效: " + playRate, "ExoSpeaker");
            } catch (Exception e) {
                TtsLog.errorWithStack("setPlayRate 失败: ", e, "ExoSpeaker");
            }
        }
    }

    private void applyVolumeMultiplier() {
        if (player != null) {
            try {
                player.setVolume(volumeMultiplier);
                TtsLog.debugTagged("setVolumeMultiplier 成功生效: " + volumeMultiplier, "ExoSpeaker");
            } catch (Exception e) {
                TtsLog.errorWithStack("setVolumeMultiplier 失败: ", e, "ExoSpeaker");
            }
        }
    }

    private void preloadUtterance(Utterance utterance, SynthesisCallback conversationListener) {
        String id = utterance.getUtteranceId();
        TtsLog.infoTagged("preloadUtterance [预加载] -> ID: " + id + ", Text: [" + summarizeUtterance(utterance) + "]", "ExoSpeaker");

        // 1. 检查逻辑顺序列表
        if (!orderList.contains(id)) {
            orderList.addLast(id);
            TtsLog.verboseTagged("preloadUtterance : 逻辑队列新增 ID=" + id + ", 当前队列大小=" + orderList.size(), "ExoSpeaker");
        }

        // 2. 检查播放列表与合成状态
        if (exoPlaylistIds.contains(id) || isCached(id)) {
            TtsLog.verboseTagged("preloadUtterance: ID=" + id + " 已在播放队列或已缓存，无需重复操作", "ExoSpeaker");
            // A cached ID is still synced, so it may be loaded into the player at once if it falls
            // inside the fill window after the anchor.
            syncExoPlaylist();
            notifyPreloadDone(conversationListener, id);
            return;
        }

        if (synthesizingIds.contains(id)) {
            TtsLog.verboseTagged("preloadUtterance: ID=" + id + " 正在合成中，跳过", "ExoSpeaker");
            notifyPreloadDone(conversationListener, id);
            return;
        }

        // 3. 通过 UtteranceQueue 添加到队列
        TtsLog.debugTagged("preloadUtterance: 触发合成请求 -> ID=" + id, "ExoSpeaker");
        boolean queued = UtteranceQueue.getInstance().appendUtterance(utterance, false);
        if (queued) {
            synthesizingIds.add(id);
            notifyPreloadStarted(conversationListener, id);
        } else {
            notifyPreloadDone(conversationListener, id);
        }
    }

    private void notifyPreloadStarted(SynthesisCallback conversationListener, String utteranceId) {
        if (conversationListener != null) {
            mainHandler.post(() -> conversationListener.onSuccess(utteranceId));
        }
    }

    private void notifyPreloadDone(SynthesisCallback conversationListener, String utteranceId) {
        if (conversationListener != null) {
            mainHandler.post(() -> conversationListener.onFailure(utteranceId));
        }
    }

    private void pruneUtteranceOrderList() {
        // Trims only when orderList exceeds 200 IDs and the anchor sits beyond index 50, removing
        // from the front so 50 IDs remain before the anchor. Example: 250 IDs with the anchor at
        // 120 removes 70, leaving it at 50; a missing anchor gives index -1 and nothing is
        // removed.
        if (orderList.size() > 200) { // 超过200条清理一次
            String anchorId = getActiveId();
            int startIndex = orderList.indexOf(anchorId);

            // 只删除锚点之前的、已经播完的数据
            if (startIndex > 50) {
                int needRemove = startIndex - 50;
                for (int i = 0; i < needRemove; i++) {
                    orderList.removeFirst();
                }
                TtsLog.debugTagged("pruneUtteranceOrderList: 顺序列表清理 " + needRemove + " 条数据", "ExoSpeaker");
            }
        }
    }

    private void sendNormalTextModeProcess(Timestamp time) {
        if (time == null) {
            TtsLog.warnTagged("sendNormalTextModeProcess: time is null", "ExoSpeaker");
            return;
        }

        // Normal mode reports the whole sentence in one step: progress is fixed at 1.0 and the
        // listener receives the timestamp's length, start and text.
        Message msg = Message.obtain();
        msg.what = COMMAND_STATE_NORMAL_TEXT_MODE_PROGRESS;
        msg.obj = time;
        msg.getData().putFloat("progressPercentage", 1.0f);
        mainHandler.sendMessage(msg);
    }
}
