/*
 * Plays synthesized speech packets, in text order, through a single ExoPlayer owned by a
 * process-wide singleton, and reports progress, highlights, buffering, failures and finish to a
 * listener on the main thread. Public methods mostly post work to a dedicated handler thread:
 * speak starts a session, synthesis callbacks feed packets and failures, and player events decide
 * whether to append cached packets, wait, report a failure or finish. The `playlist` list mirrors
 * the player's media items index for index; rebuild, append and trim must change both together.
 * Generation counters make work queued by an older session or an older navigation request drop
 * itself. Units, chunks and packets are looked up in ChunkAudioCache, and queue state is read from
 * ChunkSendTextManager.
 */
package com.zenvivo.customSynthesize.library.chunk;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;

import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.PlaybackParameters;

import com.zenvivo.customSynthesize.library.bean.Timestamp;
import com.zenvivo.customSynthesize.library.middleware.ChunkSessionProxy;

import playback.CssRule;
import playback.ExoPlayerFactory;
import com.zenvivo.customSynthesize.library.config.ChunkConfig;
import callback.ChunkSessionCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

// 分段单例
public class PlayerController {
    /**
     * Listener callbacks are posted here so the listener always runs on the main looper; each
     * posted call checks the generation again before it is delivered.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Created lazily by createPlayer from a task on playerHandler; stays null until initialize has
     * supplied a context.
     */
    private androidx.media3.exoplayer.ExoPlayer player;
    /**
     * Volatile because the flags below are written from the caller's thread or from player events
     * and read on the player thread.
     */
    private volatile boolean playing;
    /**
     * Set at once on the caller's thread in pause/resume, so any start, append or seek that runs
     * before pauseInternal already sees the user's intent and skips play().
     */
    private volatile boolean paused;
    /**
     * Edge flag for the buffering callbacks: notifyBufferingStart and notifyBufferingEnd fire only
     * when it actually flips.
     */
    private volatile boolean buffering;
    /**
     * Stored even when no player exists yet, so createPlayer can apply the last requested speed
     * and volume.
     */
    private volatile float speed = 1f;
    private volatile float volume = 1f;
    /**
     * Packets in the same order as the player's media items, so playlist.get(i) is the packet the
     * player plays at item index i; every add or remove must be matched by the same change on the
     * player.
     */
    private final List<TtsChunk> playlist = new ArrayList<>();
    private volatile ChunkSessionCallback listener;
    private volatile String targetUnitId; // 上次触发播放的文本Unit的id
    private volatile String pendingUnitId; // 重建或跳转后首次切换时优先匹配的unit
    private volatile String focusUnitId; // 当前应当关注/高亮的文本Unit id，prepare和next时会被修改
    private volatile String currentUnitId; // 正在播放的文本Unit的id，prepare和next时不会被修改
    /**
     * True when playback reached the end but more audio is expected; a newly appended packet then
     * seeks and restarts the player, and isReadyToAdvance treats the player as stalled.
     */
    private volatile boolean waitingForNextPacket;
    /**
     * True after navigating to a unit that has no packet yet; while set, every arriving packet
     * goes to handleTargetPacket instead of being appended.
     */
    private volatile boolean waitingForTargetUnit;
    /**
     * A failure held back until earlier audio has finished playing; both are cleared whenever a
     * session begins or is invalidated.
     */
    private volatile DeferredFailure deferredSynthesisFailure;
    private volatile DeferredFailure deferredInputFailure;
    /**
     * Last packet seen by currentPacket, a transition or a rebuild; getSnapshot reads it so
     * callers off the player thread need not query the player.
     */
    private volatile TtsChunk lastPacket;
    /**
     * Offset in milliseconds inside the first playlist item; startPlayback applies it once and
     * resets it to 0.
     */
    private long startPositionMs;
    /**
     * Shared by every highlight log line, so the throttle covers all of them together.
     */
    private long lastHighlightLogTime;
    private Context appContext;
    /**
     * latestGeneration rises on both session begin and invalidation, while activeGeneration moves
     * only on begin; the session is current only while the two are equal.
     */
    private final AtomicLong latestGeneration = new AtomicLong(0);
    private volatile long activeGeneration = 0;
    /**
     * Raised by every navigation request and every session change, so only the newest navigation
     * runs and delivers its result.
     */
    private final AtomicLong navGeneration = new AtomicLong(0);

    /**
     * Looper of a single HandlerThread; posting everything here runs internal state changes one at
     * a time in posting order.
     */
    private final Handler playerHandler;

    /**
     * Polling loop that emits a highlight on each tick and reposts itself at the configured
     * interval.
     */
    private final Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            // A loop that survives from an old session stops here instead of emitting stale
            // highlights.
            if (!isGenerationCurrent("progressRunnable")) {
                return;
            }
            androidx.media3.exoplayer.ExoPlayer currentPlayer = player;
            // Stops the loop, without rescheduling, once the player is not playing;
            // onIsPlayingChanged starts it again through scheduleProgress.
            if (currentPlayer == null || !currentPlayer.isPlaying()) {
                return;
            }
            emitHighlight();
            playerHandler.postDelayed(this, ChunkConfig.getInstance().getProgressIntervalMs());
        }
    };

    private PlayerController() {
        // A dedicated thread keeps player work and disk checks off the main thread.
        HandlerThread playerThread = new HandlerThread("ChunkExoPlayerThread");
        playerThread.start();
        playerHandler = new Handler(playerThread.getLooper());
    }

    /**
     * Holder idiom: the instance and its thread are created on first call, and class
     * initialization makes that creation thread-safe.
     */
    public static PlayerController getInstance() {
        return InstanceHolder.INSTANCE;
    }

    // instance init funcs
    public void initialize(Context context) {
        // A null context leaves the controller without a player; speak will then find no player
        // and start nothing.
        if (context == null) {
            ChunkEventLogger.logDebugEvent("PLAYER_INIT_SKIP", "reason=nullContext");
            return;
        }
        // The application context is kept instead of the given one, so the long-lived singleton
        // does not hold on to an Activity.
        appContext = context.getApplicationContext();
        ChunkEventLogger.logWarnEvent("PLAYER_INIT", "context=" + appContext.getPackageName());
        // Player creation runs on the player thread; calling initialize again is harmless because
        // createPlayer returns when a player exists.
        playerHandler.post(this::createPlayer);
    }

    // player callbacks
    public void onBufferingStart(int resultCode, String errorMessage) {
        // The code and message are recorded as a deferred input failure by notifyInputFeedFailed
        // on the player thread.
        playerHandler.post(() -> notifyInputFeedFailed(resultCode, errorMessage));
    }

    public void onPacket(TtsChunk packet) {
        // Null packets are dropped here, before posting, so onPacketReady never receives null.
        if (packet == null) {
            ChunkEventLogger.logDebugEvent("PLAYER_PACKET_READY_SKIP",
                    "packet=null, targetUnitId=" + targetUnitId);
            return;
        }
        ChunkEventLogger.logWarnEvent("PLAYER_PACKET_READY",
                "packetId=" + packet.getPacketId() + ", order="
                        + packet.getTextStart() + "/" + packet.getTextLength()
                        + ", targetUnitId=" + targetUnitId);
        // Logging runs on the caller's thread; all packet handling runs later on the player
        // thread.
        playerHandler.post(() -> onPacketReady(packet));
    }

    public void onSynthesisFailed(String chunkId, int resultCode, String errorMessage) {
        // Handled on the player thread as a deferred synthesis failure that is only reported once
        // earlier audio has played.
        playerHandler.post(() -> notifySynthesisFailed(chunkId, resultCode, errorMessage));
    }

    public void onInputFinished() {
        playerHandler.post(this::onInputEnded);
    }

    //pause + resume
    public void pause() {
        ChunkEventLogger.logWarnEvent("PLAYER_PAUSE", describeState());
        // Flag first, then the posted player call; see the note on the paused field for why the
        // order matters.
        paused = true;
        playerHandler.post(this::pauseInternal);
    }

    public void resume() {
        ChunkEventLogger.logWarnEvent("PLAYER_RESUME", describeState());
        paused = false;
        playerHandler.post(this::resumeInternal);
    }

    public void stop() {
        // All state reset happens on the player thread, after any work already queued there.
        playerHandler.post(this::stopInternal);
    }

    public void speak(ChunkInput unit, boolean isForward) {
        // Units without an id or with a null language are rejected before a session begins, so an
        // invalid call leaves the current session playing.
        if (unit == null || TextUtils.isEmpty(unit.getId()) || unit.getLanguage() == null) {
            ChunkEventLogger.logDebugEvent("PLAYER_SPEAK_SKIP", "reason=invalidUnit");
            return;
        }
        // isForward is only logged by speakUnit; it does not change how the unit is played.
        playerHandler.post(() -> speakUnit(unit,isForward));
    }

    /**
     * A unit counts as cached only when the cache knows its packet and that packet's audio file
     * exists on disk; getText holds the file path. Runs on the caller's thread.
     */
    public boolean isUnitCached(String unitId) {
        if (TextUtils.isEmpty(unitId)) {
            return false;
        }
        TtsChunk packet = ChunkAudioCache.getInstance().findPacketForUnit(unitId);
        return packet != null && new File(packet.getText()).exists();
    }

    public boolean isPaused() {
        return paused;
    }

    // 顺逆切换
    public void navigateNext(PacketNavigationListener listener) {
        // Offsets are +1 for next and -1 for previous; the result reaches the listener later on
        // the main thread.
        postNavigation(1, listener);
    }

    public void navigatePrevious(PacketNavigationListener listener) {
        postNavigation(-1, listener);
    }

    // 设置监听器
    public void setListener(ChunkSessionCallback progressListener) {
        // Callbacks already posted keep the listener they captured, so a replaced listener may
        // still get a few late events.
        this.listener = progressListener;
        ChunkEventLogger.logWarnEvent("PLAYER_LISTENER",
                "listener=" + (progressListener == null ? "null" : progressListener.getClass().getName()));
    }

    public boolean setVolume(float volumeMultiplier) {
        // Zero is accepted and mutes playback; only negative values are rejected, and no upper
        // bound is checked here.
        if (volumeMultiplier < 0f) {
            ChunkEventLogger.logDebugEvent("PLAYER_SET_VOLUME_SKIP",
                    "illegal multiplier=" + volumeMultiplier);
            return false;
        }
        volume = volumeMultiplier;
        // Applied on the player thread; when there is no player yet, createPlayer applies the
        // stored value later.
        playerHandler.post(this::applyVolume);
        return true;
    }

    public boolean setSpeed(float speedMultiplier) {
        // Zero and negative speeds are rejected; PlaybackParameters needs a positive speed.
        if (speedMultiplier <= 0f) {
            ChunkEventLogger.logDebugEvent("PLAYER_SET_RATE_SKIP",
                    "illegal speed=" + speedMultiplier);
            return false;
        }
        speed = speedMultiplier;
        playerHandler.post(() -> applySpeed(speedMultiplier));
        return true;
    }

    public ChunkPlaybackBufferEvent getSnapshot() {
        // Built from lastPacket rather than currentPacket, so it reads no player state from the
        // caller's thread.
        return buildBufferSnapshot(lastPacket);
    }

    // player inits
    private void createPlayer() {
        // Idempotent, and needs initialize to have run; without a context no player is created and
        // later work finds player null.
        if (player != null || appContext == null) {
            return;
        }
        ChunkEventLogger.logWarnEvent("PLAYER_CREATE", "create ExoPlayer");
        // Each callback in this listener first checks the generation, so events caused by stopping
        // or rebuilding an old session are ignored.
        player = ExoPlayerFactory.create(appContext, new CssRule() {
            private int currentIndex() {
                // Used only in log lines; -1 marks that no player exists.
                return player == null ? -1 : player.getCurrentMediaItemIndex();
            }

            @Override
            public void onIsPlayingChanged(boolean isPlaying) {
                if (!isGenerationCurrent(
                        "onIsPlayingChanged")) {
                    ChunkEventLogger.logInfoEvent(
                            "PLAYER_IS_PLAYING_IGNORE",
                            "isPlaying=" + isPlaying);
                    return;
                }
                // Marks the packet played when playback starts and runs the progress loop only
                // while audio is actually playing.
                playing = isPlaying;
                ChunkEventLogger.logInfoEvent("PLAYER_IS_PLAYING",
                        "isPlaying=" + isPlaying + ", targetUnitId=" + targetUnitId);
                if (isPlaying) {
                    ChunkAudioCache.getInstance().markPlayed(
                            currentPacket());
                    scheduleProgress();
                } else {
                    cancelProgress();
                }
            }

            @Override
            public void onPlaybackStateChanged(int playbackState) {
                if (!isGenerationCurrent(
                        "onPlaybackStateChanged")) {
                    ChunkEventLogger.logInfoEvent(
                            "PLAYER_STATE_IGNORE",
                            "state=" + playbackState);
                    return;
                }
                ChunkEventLogger.logInfoEvent("PLAYER_STATE",
                        "state=" + playbackState + ", targetUnitId="
                                + targetUnitId + ", playlistPackets="
                                + playlist.size());
                // Only the end of the playlist matters here; the checks below run in priority
                // order and the first that handles the end wins.
                if (playbackState != androidx.media3.common.Player.STATE_ENDED) {
                    return;
                }
                // First, packets that became ready since the last append are added and playback
                // continues from the first of them.
                if (continueFromCachedPackets(
                        "state_ended_cache_ready")) {
                    return;
                }
                // Next, a held synthesis failure may start a retry, wait or report; then a held
                // input failure is reported.
                if (handleSynthesisFailure(
                        "state_ended_deferred_failure")) {
                    return;
                }
                if (dispatchInputFailure(
                        "state_ended_input_failure")) {
                    return;
                }
                // The last playlist packet is not the final one of its chunk (its getTextStart is
                // below getTextLength, the same test nextPacket uses), so its successor is still
                // coming.
                if (hasPendingPacket()) {
                    waitingForNextPacket = true;
                    ChunkEventLogger.logWarnEvent(
                            "PLAYER_WAIT_NEXT_PACKET",
                            "lastPacket=" + getLastPacketId()
                                    + ", targetUnitId="
                                    + targetUnitId);
                    cancelProgress();
                    notifyBufferingStart(
                            "state_ended_wait_packet");
                    postBufferSnapshot(
                            "state_ended_wait_packet");
                    return;
                }
                // The chunk of the last packet still has work queued in ChunkSendTextManager.
                if (hasPendingChunk()) {
                    waitingForNextPacket = true;
                    ChunkEventLogger.logWarnEvent(
                            "PLAYER_WAIT_NEXT_CHUNK",
                            "lastChunkId=" + getLastChunkId()
                                    + ", targetUnitId="
                                    + targetUnitId);
                    cancelProgress();
                    notifyBufferingStart(
                            "state_ended_wait_chunk");
                    postBufferSnapshot(
                            "state_ended_wait_chunk");
                    return;
                }
                // All known audio has played but more text may still arrive; onInputEnded finishes
                // later if the input then ends.
                if (!ChunkSendTextManager.getInstance()
                        .isInputEnded()) {
                    waitingForNextPacket = true;
                    ChunkEventLogger.logWarnEvent(
                            "PLAYER_WAIT_NEXT_INPUT",
                            "lastPacket=" + getLastPacketId()
                                    + ", targetUnitId="
                                    + targetUnitId);
                    cancelProgress();
                    notifyBufferingStart(
                            "state_ended_wait_input");
                    postBufferSnapshot(
                            "state_ended_wait_input");
                    return;
                }
                // Reached only when nothing is pending and input has ended.
                finishPlayback("state_finished");
            }

            @Override
            public void onMediaItemTransition(MediaItem mediaItem, int reason) {
                if (!isGenerationCurrent(
                        "onMediaItemTransition")) {
                    ChunkEventLogger.logInfoEvent(
                            "PLAYER_TRANSITION_IGNORE",
                            "reason=invalidGeneration");
                    return;
                }
                // The packet comes from the player's index into `playlist`, not from the media
                // item's id.
                TtsChunk packet = resolveTransitionPacket(
                        mediaItem, reason);
                if (packet == null) {
                    return;
                }
                lastPacket = packet;
                // If the player is not yet playing, onIsPlayingChanged marks the packet played
                // when playback starts.
                if (player != null && player.isPlaying()) {
                    ChunkAudioCache.getInstance()
                            .markPlayed(packet);
                }
                ChunkEventLogger.logWarnEvent(
                        "PLAYER_TRANSITION",
                        "packetId=" + packet.getPacketId()
                                + ", reason=" + reason
                                + ", index="
                                + currentIndex());
                // A pending unit set by a rebuild or seek wins; otherwise the unit is found from
                // the packet's text range.
                ChunkTextUnit target = takeTransitionPendingFor(packet);
                if (target == null) {
                    logMissingTransitionItem(packet);
                    return;
                }
                dispatchSpeakStart(packet, target);
                postBufferSnapshot("media_transition");
                refreshProtectedUnits("media_transition");
            }

            @Override
            public void onPlayerError(PlaybackException error) {
                if (!isGenerationCurrent("onPlayerError")) {
                    ChunkEventLogger.logInfoEvent(
                            "PLAYER_ERROR_IGNORE",
                            "reason=invalidGeneration");
                    return;
                }
                // Chunk id comes from the current packet, or from the first playlist packet when
                // none is current; the unit falls back from currentUnitId to targetUnitId.
                TtsChunk currentPacket = currentPacket();
                String chunkId = currentPacket != null
                        ? chunkIdOf(currentPacket)
                        : getFirstUnitId();
                String unitId =
                        !TextUtils.isEmpty(currentUnitId)
                                ? currentUnitId
                                : targetUnitId;
                String packetId =
                        currentPacket == null ?
                                "" : currentPacket.getPacketId();
                String message = error.getErrorCodeName()
                        + "|exMsg=" + error.getMessage()
                        + "|unitId=" + unitId
                        + "|packetId=" + packetId;
                ChunkEventLogger.logErrorEvent(
                        "PLAYER_ERROR",
                        "chunkId=" + chunkId + ", " + message);
                ChunkSessionCallback scope = listener;
                if (scope != null) {
                    // Only the listener is told; playback state and the playlist are left
                    // unchanged here.
                    mainHandler.post(
                            () -> dispatchChunkFailed(
                                    scope,
                                    chunkId == null ? "" : chunkId,
                                    message));
                }
            }

            private void dispatchChunkFailed(ChunkSessionCallback scope, String chunkId, String message) {
                // Checked again on the main thread because a stop may run between posting and
                // delivery.
                if (!isGenerationCurrent("dispatchChunkFailed")) {
                    return;
                }
                scope.onChunkFailed(chunkId, -2202, message);
            }

            private TtsChunk resolveTransitionPacket(
                    MediaItem mediaItem,
                    int reason) {
                // With a null media item there is nothing playing to label, so the transition is
                // skipped.
                if (mediaItem == null) {
                    ChunkEventLogger.logInfoEvent(
                            "PLAYER_TRANSITION_SKIP",
                            "mediaItem=null"
                                    + ", reason=" + reason
                                    + ", index="
                                    + currentIndex()
                                    + ", targetUnitId="
                                    + targetUnitId);
                    return null;
                }
                // Null when the player's index falls outside `playlist`, so a stale index cannot
                // return a wrong packet.
                TtsChunk packet = currentPacket();
                if (packet == null) {
                    ChunkEventLogger.logDebugEvent(
                            "PLAYER_TRANSITION_NO_PACKET",
                            "reason=" + reason
                                    + ", index="
                                    + currentIndex()
                                    + ", playlistPackets="
                                    + playlist.size()
                                    + ", mediaId="
                                    + mediaIdOf(mediaItem)
                                    + ", targetUnitId="
                                    + targetUnitId);
                    return null;
                }
                return packet;
            }

            private void logMissingTransitionItem(TtsChunk packet) {
                ChunkEventLogger.logDebugEvent(
                        "PLAYER_TRANSITION_NO_ITEM",
                        "packetId=" + packet.getPacketId()
                                + ", textBegin="
                                + packet.getUnitStart()
                                + ", textEnd="
                                + packet.getUnitEnd()
                                + ", targetUnitId="
                                + targetUnitId);
            }

            private void dispatchSpeakStart(TtsChunk packet, ChunkTextUnit target) {
                String unitId = target.getId();
                // Both ids are updated on the player thread before the main-thread post, so
                // navigation and highlight work see the new unit at once.
                currentUnitId = unitId;
                focusUnitId = unitId;
                ChunkSessionCallback scope = listener;
                if (scope == null) {
                    ChunkEventLogger.logDebugEvent(
                            "PLAYER_TRANSITION_NO_LISTENER",
                            "packetId=" + packet.getPacketId()
                                    + ", unitId=" + unitId);
                    return;
                }
                ChunkEventLogger.logWarnEvent(
                        "PLAYER_DISPATCH_SPEAK_START",
                        "unitId=" + unitId
                                + ", packetId="
                                + packet.getPacketId());
                mainHandler.post(() -> dispatchSpeakStartOnMain(
                        target,
                        scope,
                        packet));
            }

            private void dispatchSpeakStartOnMain(
                    ChunkTextUnit target,
                    ChunkSessionCallback scope,
                    TtsChunk packet) {
                if (!isGenerationCurrent(
                        "dispatchSpeakStart")) {
                    ChunkEventLogger.logInfoEvent(
                            "PLAYER_DISPATCH_SPEAK_START_IGNORE",
                            "unitId=" + target.getId()
                                    + ", reason=invalidGeneration");
                    return;
                }
                // The packet start event is delivered before onSpeakStart, in the same main-thread
                // task.
                scope.onChunkPacketStart(new ChunkPacketStartEvent(
                        packet.getPacketId(),
                        target.getId(),
                        packet.getTextStart(),
                        packet.getTextLength(),
                        packet.getUnitStart(),
                        packet.getUnitEnd()));
                scope.onSpeakStart(target.getId());
            }

            private String mediaIdOf(MediaItem mediaItem) {
                String mediaId = mediaItem == null ? null : mediaItem.mediaId;
                // Null media ids are shown as empty strings in logs.
                return mediaId == null ? "" : mediaId;
            }
        });
        // Applies volume and speed that may have been set before the player existed.
        player.setVolume(volume);
        applySpeedInternal(speed);
    }

    private void invalidateSession() {
        // Raises only latestGeneration, leaving activeGeneration behind, so every generation check
        // fails until the next beginSession. Example: active 3 and latest 3 become active 3 and
        // latest 4 after stop; a later speak makes both 5.
        long oldGeneration = activeGeneration;
        long latest = latestGeneration.incrementAndGet();
        // Raising navGeneration drops any navigation that is queued or waiting to deliver its
        // result.
        navGeneration.incrementAndGet();
        deferredSynthesisFailure = null;
        deferredInputFailure = null;
        ChunkEventLogger.logWarnEvent(
                "PLAYER_SESSION_INVALIDATE",
                "invalidatedGeneration=" + oldGeneration
                        + ", latestGeneration=" + latest);
    }

    private void beginSession() {
        long oldGeneration = activeGeneration;
        long latest = latestGeneration.incrementAndGet();
        // activeGeneration catches up with the new latest value, so work posted by this session
        // passes the check and everything older fails it.
        activeGeneration = latest;
        navGeneration.incrementAndGet();
        deferredSynthesisFailure = null;
        deferredInputFailure = null;
        ChunkEventLogger.logWarnEvent(
                "PLAYER_SESSION_BEGIN",
                "previousGeneration=" + oldGeneration
                        + ", activeGeneration=" + activeGeneration);
    }

    private boolean handleTargetPacket(TtsChunk packet) {
        // Returns false so normal handling goes on when no navigation target is awaited.
        if (!waitingForTargetUnit) {
            return false;
        }
        // The arriving packet itself is not used; the target is played only once the cache can
        // resolve it to an existing file.
        if (isUnitCached(targetUnitId)) {
            ChunkEventLogger.logWarnEvent(
                    "PLAYER_CONTINUE_TARGET_UNIT",
                    "packetId=" + packet.getPacketId()
                            + ", targetUnitId="
                            + targetUnitId);
            rebuildPlaylist(targetUnitId);
            notifyBufferingEnd("target_packet_ready");
            startPlayback();
        } else {
            ChunkEventLogger.logInfoEvent(
                    "PLAYER_PACKET_WAIT_TARGET_PENDING",
                    "packetId=" + packet.getPacketId()
                            + ", targetUnitId="
                            + targetUnitId
                            + ", reason=targetStillUncached");
        }
        // Returns true either way, so a packet that arrives while waiting is never appended to the
        // old playlist.
        return true;
    }

    private void speakUnit(ChunkInput unit, boolean isForward) {
        // The session begins first, so anything an older session left queued on either handler
        // becomes stale.
        beginSession();
        targetUnitId = unit.getId();
        // reset当前 focusUnitID
        focusUnitId = unit.getId();
        waitingForTargetUnit = false;
        ChunkEventLogger.logWarnEvent("PLAYER_SPEAK_UNIT", "unitId="
                + unit.getId() + ", textLen=" + unit.getLanguage().length() + ", isForward=" + isForward +", cached="
                + isUnitCached(unit.getId()));
        // Covers a speak that arrives before the posted createPlayer has run.
        createPlayer();
        // If no player could be created the session still counts as current; this check only
        // guards against a newer session.
        if (!isGenerationCurrent("speakTextUnit")) {
            return;
        }
        // Without cached audio nothing starts now; a later packet arriving through onPacketReady
        // can start playback.
        if (isUnitCached(unit.getId())) {
            rebuildPlaylist(unit.getId());
            startPlayback();
        } else {
            ChunkEventLogger.logWarnEvent(
                    "PLAYER_WAIT_CACHE", "unitId=" + unit.getId());
            postBufferSnapshot("speak_wait_cache");
        }
    }

    private boolean continueFromCachedPackets(String reason) {
        androidx.media3.exoplayer.ExoPlayer currentPlayer = player;
        // Needs an existing playlist because appending starts from its last packet.
        if (currentPlayer == null || playlist.isEmpty()) {
            return false;
        }
        // The old size is the index of the first newly appended item. Example: 3 items plus 2
        // appended gives a seek to index 3.
        int fromIndex = playlist.size();
        int appended = appendReadyPackets();
        if (appended <= 0) {
            return false;
        }
        waitingForNextPacket = false;
        ChunkEventLogger.logWarnEvent("PLAYER_CONTINUE_CACHE",
                "reason=" + reason + ", fromIndex=" + fromIndex
                        + ", appended=" + appended
                        + ", paused=" + paused);
        notifyBufferingEnd(reason);
        currentPlayer.seekToDefaultPosition(fromIndex);
        // prepare is called again because the player was ended, and play only follows when the
        // user has not paused.
        currentPlayer.prepare();
        if (!paused && isGenerationCurrent("continueFromReadyPackets.play")) {
            currentPlayer.play();
        }
        postBufferSnapshot(reason);
        // Trimming runs after the seek so the current index already points at the new packet.
        refreshProtectedUnits(reason);
        return true;
    }

    private void postNavigation(int offset, PacketNavigationListener listener) {
        // The generation is taken on the caller's thread before posting, so a later request makes
        // an earlier queued one drop itself.
        long requestGeneration = navGeneration.incrementAndGet();
        playerHandler.post(() -> runNavigationAsync(
                requestGeneration, offset, listener));
    }

    private PacketNavigationResult navigateByOffset(int offset) {
        androidx.media3.exoplayer.ExoPlayer currentPlayer = player;
        if (currentPlayer == null) {
            ChunkEventLogger.logDebugEvent("PLAYER_NAV_SKIP",
                    "direction=" + offset + ", reason=noPlayer");
            return PacketNavigationResult.NO_ACTIVE_PACKET;
        }
        // The unit to move from is the focused one, then the unit under the current position, then
        // the playing or target unit.
        String baseUnitId = resolveCurrentUnit();
        if (TextUtils.isEmpty(baseUnitId)) {
            ChunkEventLogger.logDebugEvent("PLAYER_NAV_NO_ACTIVE",
                    "direction=" + offset);
            return PacketNavigationResult.NO_ACTIVE_PACKET;
        }
        String targetUnitId =
                ChunkSendTextManager.getInstance()
                        .getAdjacentUnitId(baseUnitId, offset);
        // No neighbour in that direction means the text queue has none, so the caller is asked to
        // supply more content.
        if (TextUtils.isEmpty(targetUnitId)) {
            if (offset > 0) {
                ChunkEventLogger.logWarnEvent("PLAYER_NAV_NEXT_NEED_CONTENT",
                        "baseUnitId=" + baseUnitId + ", reason=noNextUnit");
                return PacketNavigationResult.NEED_NEXT_CONTENT;
            }
            ChunkEventLogger.logWarnEvent("PLAYER_NAV_PREVIOUS_NEED_CONTENT",
                    "baseUnitId=" + baseUnitId + ", reason=noPreviousUnit");
            return PacketNavigationResult.NEED_PREVIOUS_CONTENT;
        }
        return navigateToUnit(targetUnitId, offset);
    }

    private void applyVolume() {
        // With no player the stored volume is applied by createPlayer instead.
        if (player != null) {
            player.setVolume(volume);
            ChunkEventLogger.logWarnEvent(
                    "PLAYER_SET_VOLUME", "multiplier=" + volume);
        }
    }

    private void applySpeed(float speedMultiplier) {
        applySpeedInternal(speedMultiplier);
    }

    private void applySpeedInternal(float speedMultiplier) {
        if (player == null) {
            ChunkEventLogger.logInfoEvent(
                    "PLAYER_SET_RATE_PENDING",
                    "speed=" + speedMultiplier);
            return;
        }
        // Errors from setPlaybackParameters are logged and not thrown, so a rejected speed leaves
        // the old one in effect.
        try {
            player.setPlaybackParameters(new PlaybackParameters(speedMultiplier));
            ChunkEventLogger.logInfoEvent("PLAYER_SET_RATE",
                    "speed=" + speedMultiplier);
        } catch (Exception error) {
            ChunkEventLogger.logErrorEvent("PLAYER_SET_RATE_ERROR",
                    "speed=" + speedMultiplier + ", error=" + error.getMessage());
        }
    }

    private void notifyInputFeedFailed(int resultCode, String errorMessage) {
        if (!isGenerationCurrent("notifyInputFeedFailed")) {
            ChunkEventLogger.logInfoEvent(
                    "PLAYER_INPUT_FAIL_IGNORE", "reason=invalidGeneration");
            return;
        }
        // The failure is tied to the chunk of the last playlist packet, or to an empty id when the
        // playlist is empty.
        deferredInputFailure = new DeferredFailure(
                getLastChunkId(), resultCode, errorMessage);
        ChunkEventLogger.logDebugEvent("PLAYER_INPUT_FAIL_DEFER",
                "code=" + resultCode +
                        ", message=" + errorMessage +
                        ", waitingForNextPacket=" + waitingForNextPacket);
        // Reported at once only if playback has already stalled; otherwise the end-of-playlist or
        // input-ended handling reports it after the queued audio has played.
        if (waitingForNextPacket ||
                (player != null && player.getPlaybackState() ==
                        androidx.media3.common.Player.STATE_ENDED)) {
            dispatchInputFailure("input_feed_failed");
        }
    }

    private boolean dispatchInputFailure(String reason) {
        DeferredFailure failure = deferredInputFailure;
        // Not reported while audio still plays or while the user paused a playing session.
        if (failure == null || !isReadyToAdvance()) {
            return false;
        }
        // Waits and buffering are cleared before notifying, so a waiting UI is released before the
        // failure arrives.
        deferredInputFailure = null;
        waitingForNextPacket = false;
        waitingForTargetUnit = false;
        cancelProgress();
        notifyBufferingEnd(reason);
        ChunkEventLogger.logErrorEvent("PLAYER_INPUT_FAIL_DISPATCH",
                "reason=" + reason +
                        ", chunkId=" + failure.chunkId +
                        ", code=" + failure.code +
                        ", message=" + failure.message);
        ChunkSessionCallback scope = listener;
        if (scope != null) {
            mainHandler.post(() -> dispatchDeferredInputFailure(scope, failure));
        }
        return true;
    }

    private void notifySynthesisFailed(String chunkId, int resultCode, String errorMessage) {
        if (!isGenerationCurrent("notifySynthesisFailed")) {
            ChunkEventLogger.logInfoEvent(
                    "PLAYER_SYNTH_FAIL_IGNORE",
                    "chunkId=" + chunkId + ", reason=invalidGeneration");
            return;
        }
        deferredSynthesisFailure = new DeferredFailure(
                chunkId, resultCode, errorMessage);
        ChunkEventLogger.logDebugEvent("PLAYER_SYNTH_FAIL_DEFER",
                "chunkId=" + chunkId +
                        ", code=" + resultCode +
                        ", message=" + errorMessage +
                        ", playlistPackets=" + playlist.size() +
                        ", isPlaying=" + playing +
                        ", paused=" + paused);
        // The snapshot goes out even when the failure stays deferred, so the listener sees the
        // queue change.
        postBufferSnapshot("synthesis_failed_deferred");
        // Tries to handle the failure at once; it only acts if playback is already stalled or
        // empty.
        handleSynthesisFailure("synthesis_failed_no_buffer");
    }

    private boolean handleSynthesisFailure(String reason) {
        DeferredFailure failure = deferredSynthesisFailure;
        if (failure == null || !isReadyToAdvance()) {
            return false;
        }
        // Asks the session proxy to retry the gap from 0 without forcing; the three outcomes below
        // are retry started, already covered, and anything else.
        ChunkSessionProxy.RetryResult result = ChunkSessionProxy.retryGap(0, false);
        // A retry is running, so the failure is dropped and playback waits for the new packets.
        if (result == ChunkSessionProxy.RetryResult.RETRY_STARTED) {
            deferredSynthesisFailure = null;
            waitingForNextPacket = true;
            cancelProgress();
            notifyBufferingStart(reason);
            postBufferSnapshot(reason + "_retry_started");
            ChunkEventLogger.logDebugEvent(
                    "PLAYER_SYNTH_FAIL_GAP_RETRY",
                    "reason=" + reason
                            + ", chunkId="
                            + failure.chunkId
                            + ", code="
                            + failure.code
                            + ", lastPacket="
                            + getLastPacketId());
            return true;
        }
        // The gap is already covered: a held input failure takes precedence, otherwise playback
        // finishes if input ended or waits for more input.
        if (result == ChunkSessionProxy.RetryResult.ALREADY_COVERED) {
            if (deferredInputFailure != null) {
                return dispatchInputFailure(
                        reason + "_input_failed");
            }
            deferredSynthesisFailure = null;
            if (ChunkSendTextManager.getInstance()
                    .isInputEnded()) {
                waitingForNextPacket = false;
                waitingForTargetUnit = false;
                finishPlayback(
                        reason + "_covered_finished");
                ChunkEventLogger.logWarnEvent(
                        "PLAYER_SYNTH_FAIL_COVERED_FINISH",
                        "reason=" + reason
                                + ", chunkId="
                                + failure.chunkId
                                + ", lastPacket="
                                + getLastPacketId());
                return true;
            }
            waitingForNextPacket = true;
            cancelProgress();
            notifyBufferingStart(reason);
            postBufferSnapshot(
                    reason + "_wait_input");
            ChunkEventLogger.logWarnEvent(
                    "PLAYER_SYNTH_FAIL_WAIT_INPUT",
                    "reason=" + reason
                            + ", chunkId="
                            + failure.chunkId
                            + ", lastPacket="
                            + getLastPacketId());
            return true;
        }
        // Any other outcome reports the failure to the listener and releases all waits.
        deferredSynthesisFailure = null;
        waitingForNextPacket = false;
        waitingForTargetUnit = false;
        cancelProgress();
        notifyBufferingEnd(reason);
        ChunkEventLogger.logErrorEvent("PLAYER_SYNTH_FAIL_DISPATCH",
                "reason=" + reason +
                        ", chunkId=" + failure.chunkId +
                        ", code=" + failure.code +
                        ", message=" + failure.message +
                        ", lastPacket=" + getLastPacketId() +
                        ", targetUnitId=" + targetUnitId);
        ChunkSessionCallback scope = listener;
        if (scope != null) {
            mainHandler.post(() -> dispatchDeferredSynthesisFailure(scope, failure));
        }
        return true;
    }

    private void onPacketReady(TtsChunk packet) {
        // Order matters: a session check, then a navigation target, then an empty playlist, and
        // only then a plain append.
        if (!canHandlePacket(packet)) {
            return;
        }
        if (handleTargetPacket(packet)) {
            return;
        }
        if (rebuildFromTargetIfEmpty(packet)) {
            return;
        }
        appendPacket(packet);
    }

    private boolean canHandlePacket(TtsChunk packet) {
        if (!isGenerationCurrent("handlePacketReady")) {
            ChunkEventLogger.logInfoEvent("PLAYER_PACKET_IGNORE",
                    "packetId="
                            + packet.getPacketId()
                            + ", reason=invalidGeneration");
            return false;
        }
        // Packets that arrive before any speak, or before a player exists, are dropped because
        // there is no target to play from.
        if (player == null || TextUtils.isEmpty(targetUnitId)) {
            ChunkEventLogger.logInfoEvent(
                    "PLAYER_PACKET_IGNORE",
                    "packetId="
                            + packet.getPacketId()
                            + ", reason=noPlayerOrTarget"
                            + ", hasPlayer=" + (player != null)
                            + ", targetUnitId="
                            + targetUnitId);
            return false;
        }
        return true;
    }

    /**
     * The pending unit is used only when the transition lands on the playlist index of the packet
     * that holds it, which is index 0 after a rebuild. It is cleared on the first transition, even
     * on a miss, so it cannot mislabel later transitions. The unit must overlap the packet's range
     * to be used.
     */
    private ChunkTextUnit takeTransitionPending(
            TtsChunk packet) {
        if (TextUtils.isEmpty(pendingUnitId)) {
            return null;
        }
        String unitId = pendingUnitId;
        // pendingUnitId is read and cleared in one step, before any checks that may return early.
        pendingUnitId = null;
        androidx.media3.exoplayer.ExoPlayer currentPlayer =
                player;
        TtsChunk pendingPacket =
                ChunkAudioCache.getInstance()
                        .findPacketForUnit(unitId);
        if (currentPlayer == null || pendingPacket == null ||
                currentPlayer.getCurrentMediaItemIndex()
                        != indexOfPacket(pendingPacket.getPacketId())) {
            return null;
        }
        ChunkTextUnit target =
                ChunkAudioCache.getInstance()
                        .getUnit(unitId);
        if (target == null ||
                !target.overlaps(
                        packet.getUnitStart(),
                        packet.getUnitEnd())) {
            ChunkEventLogger.logInfoEvent(
                    "PLAYER_TRANSITION_PENDING_MISS",
                    "unitId=" + unitId
                            + ", packetId="
                            + packet.getPacketId()
                            + ", packetRange="
                            + packet.getUnitStart()
                            + "-" + packet.getUnitEnd());
            return null;
        }
        ChunkEventLogger.logInfoEvent(
                "PLAYER_TRANSITION_PENDING_HIT",
                "unitId=" + unitId
                        + ", packetId="
                        + packet.getPacketId()
                        + ", packetRange="
                        + packet.getUnitStart()
                        + "-" + packet.getUnitEnd());
        return target;
    }

    private boolean rebuildFromTargetIfEmpty(
            TtsChunk packet) {
        // Only an empty playlist triggers a fresh start; otherwise the packet goes to
        // appendPacket.
        if (!playlist.isEmpty()) {
            return false;
        }
        // The arriving packet is not used directly; the target unit is rebuilt from the cache once
        // its file exists.
        if (isUnitCached(targetUnitId)) {
            rebuildPlaylist(targetUnitId);
            startPlayback();
        } else {
            ChunkEventLogger.logInfoEvent(
                    "PLAYER_PACKET_WAIT_TARGET",
                    "packetId="
                            + packet.getPacketId()
                            + ", targetUnitId="
                            + targetUnitId);
        }
        return true;
    }

    private void appendPacket(TtsChunk packet) {
        int beforeSize = playlist.size();
        // The arriving packet is not appended itself; successors of the playlist tail are walked,
        // so a packet that arrives ahead of its predecessor waits until the gap is filled.
        int added =
                appendReadyPackets();
        if (added <= 0) {
            ChunkEventLogger.logInfoEvent(
                    "PLAYER_PACKET_IGNORE",
                    "packetId="
                            + packet.getPacketId()
                            + ", lastPacketId="
                            + getLastPacketId()
                            + ", reason=noStrictSequentialAppend");
            return;
        }
        // A player that is still playing picks up the new items on its own; only a stalled or
        // ended player is seeked to the first new item and restarted.
        if (waitingForNextPacket
                || player.getPlaybackState()
                == androidx.media3.common.Player.STATE_ENDED) {
            waitingForNextPacket = false;
            ChunkEventLogger.logWarnEvent(
                    "PLAYER_CONTINUE_PACKET",
                    "fromIndex=" + beforeSize
                            + ", appended=" + added
                            + ", paused=" + paused);
            notifyBufferingEnd("packet_ready_append");
            // beforeSize is the index of the first new item because playlist and player grow
            // together.
            player.seekToDefaultPosition(beforeSize);
            player.prepare();
            if (!paused && isGenerationCurrent(
                    "handlePacketReady.play")) {
                player.play();
            }
        }
        postBufferSnapshot("packet_ready_append");
        refreshProtectedUnits("packet_ready_append");
    }

    private void startPlayback() {
        if (!isGenerationCurrent(
                "startExoInternal")) {
            ChunkEventLogger.logInfoEvent(
                    "PLAYER_START_SKIP",
                    "reason=invalidGeneration");
            return;
        }

        androidx.media3.exoplayer.ExoPlayer
                currentPlayer = player;
        if (currentPlayer == null ||
                playlist.isEmpty()) {
            ChunkEventLogger.logDebugEvent(
                    "PLAYER_START_SKIP",
                    "hasPlayer=" + (currentPlayer != null)
                            + ", playlistPackets="
                            + playlist.size()
                            + ", paused=" + paused);
            return;
        }
        ChunkEventLogger.logWarnEvent(
                "PLAYER_START",
                "packets=" + playlist.size()
                        + ", paused=" + paused
                        + ", startPositionMs="
                        + startPositionMs);
        // prepare comes before seekTo so the start offset applies to item 0 of a freshly built
        // playlist.
        currentPlayer.prepare();
        if (startPositionMs > 0) {
            currentPlayer.seekTo(
                    0,
                    startPositionMs);
            // Reset after use so a later start, such as after appending, begins at the start of
            // the item.
            startPositionMs = 0;
        }
        if (!paused && isGenerationCurrent(
                "startExoInternal.play")) {
            currentPlayer.play();
        }
    }

    private void pauseInternal() {
        androidx.media3.exoplayer.ExoPlayer
                currentPlayer = player;
        if (currentPlayer == null) {
            ChunkEventLogger.logDebugEvent(
                    "PLAYER_PAUSE_SKIP",
                    "reason=noPlayer, " + describeState());
            return;
        }
        // Only the player is paused; the playlist and waiting flags are kept so resume can
        // continue.
        currentPlayer.pause();
        ChunkSessionCallback scope =
                listener;
        if (scope != null) {
            ChunkEventLogger.logWarnEvent(
                    "PLAYER_DISPATCH_PAUSE", describeState());
            mainHandler.post(scope::onSpeakPause);
        } else {
            ChunkEventLogger.logDebugEvent(
                    "PLAYER_PAUSE_NO_LISTENER", describeState());
        }
    }

    private void resumeInternal() {
        if (player == null) {
            ChunkEventLogger.logDebugEvent(
                    "PLAYER_RESUME_SKIP",
                    "reason=noPlayer, " + describeState());
            return;
        }
        // While a navigation target is awaited, resume does not play; the packet handling starts
        // playback when the target arrives.
        if (waitingForTargetUnit) {
            ChunkEventLogger.logWarnEvent("PLAYER_RESUME_WAIT",
                    describeState()
                            + ", playlistPackets="
                            + playlist.size()
                            + ", waitingForTargetUnit="
                            + waitingForTargetUnit);
            postBufferSnapshot("resume_wait");
            return;
        }
        // After stop or an empty state, playback is rebuilt from the first cached unit found by
        // resolvePlayableUnit.
        if (playlist.isEmpty()) {
            String unitId = resolvePlayableUnit();
            if (!TextUtils.isEmpty(unitId)
                    && isUnitCached(unitId)) {
                ChunkEventLogger.logWarnEvent(
                        "PLAYER_RESUME_REBUILD",
                        "resumeUnitId=" + unitId
                                + ", " + describeState());
                rebuildPlaylist(unitId);
            }
        }
        if (playlist.isEmpty()) {
            ChunkEventLogger.logWarnEvent("PLAYER_RESUME_WAIT",
                    describeState()
                            + ", playlistPackets="
                            + playlist.size()
                            + ", waitingForTargetUnit="
                            + waitingForTargetUnit
                            + ", reason=noPlayablePlaylist");
            postBufferSnapshot("resume_wait");
            return;
        }
        player.play();
        ChunkSessionCallback scope =
                listener;
        if (scope != null) {
            ChunkEventLogger.logWarnEvent(
                    "PLAYER_DISPATCH_RESUME", describeState());
            mainHandler.post(scope::onSpeakResume);
        } else {
            ChunkEventLogger.logDebugEvent(
                    "PLAYER_RESUME_NO_LISTENER", describeState());
        }
    }

    private void stopInternal() {
        // Invalidating first makes the events produced by player.stop below fail their generation
        // checks.
        invalidateSession();
        ChunkEventLogger.logWarnEvent(
                "PLAYER_STOP", describeState() + ", playlistPackets=" + playlist.size());
        playerHandler.removeCallbacks(progressRunnable);
        playlist.clear();
        targetUnitId = null;
        focusUnitId = null;
        currentUnitId = null;
        lastPacket = null;
        pendingUnitId = null;
        paused = false;
        playing = false;
        buffering = false;
        waitingForNextPacket = false;
        waitingForTargetUnit = false;
        startPositionMs = 0;

        // Stopping and clearing the player keeps it in step with the now empty playlist.
        if (player != null) {
            player.stop();
            player.clearMediaItems();
        }
        // The snapshot and stop callback are posted after the invalidation, and their delivery is
        // not filtered by a generation check on the main thread.
        postBufferSnapshot("stop");
        ChunkSessionCallback scope =
                listener;
        if (scope != null) {
            ChunkEventLogger.logWarnEvent(
                    "PLAYER_DISPATCH_STOP", describeState());
            mainHandler.post(scope::onSpeakStop);
        } else {
            ChunkEventLogger.logDebugEvent(
                    "PLAYER_STOP_NO_LISTENER", describeState());
        }
    }

    private void onInputEnded() {
        if (!isGenerationCurrent("onInputEnded")) {
            return;
        }

        androidx.media3.exoplayer.ExoPlayer
                currentPlayer = player;
        // Acts only when the player already reached the end; if audio is still playing, the
        // end-of-playlist handling runs the same checks later.
        if (currentPlayer == null ||
                currentPlayer.getPlaybackState() !=
                        androidx.media3.common.Player
                                .STATE_ENDED) {
            return;
        }

        if (continueFromCachedPackets(
                "input_ended_cache_ready")) {
            return;
        }
        // Still waiting on a packet or chunk, so finishing is left to a later packet or end event.
        if (hasPendingPacket() || hasPendingChunk()) {
            return;
        }
        if (dispatchInputFailure(
                "input_ended_input_failure")) {
            return;
        }
        finishPlayback(
                "input_ended_after_wait");
    }

    /**
     * Finishing neither stops the player nor clears the playlist; it releases the wait and tells
     * the listener.
     */
    private void finishPlayback(String reason) {
        waitingForNextPacket = false;
        ChunkEventLogger.logWarnEvent(
                "PLAYER_FINISH",
                "reason=" + reason
                        + ", targetUnitId="
                        + targetUnitId
                        + ", lastPacket=" + getLastPacketId()
                        + ", playlistPackets=" + playlist.size());

        ChunkSessionCallback scope =
                listener;

        if (scope != null) {
            mainHandler.post(
                    () -> dispatchSpeakFinish(scope));
        } else {
            ChunkEventLogger.logDebugEvent(
                    "PLAYER_FINISH_NO_LISTENER",
                    "targetUnitId="
                            + targetUnitId);
        }

        cancelProgress();
        postBufferSnapshot(reason);
    }

    private void runNavigationAsync(
            long requestGeneration,
            int offset,
            PacketNavigationListener listener) {
        // A newer request was made after this one was posted, so this one is skipped.
        if (requestGeneration !=
                navGeneration.get()) {
            ChunkEventLogger.logInfoEvent(
                    "PLAYER_NAV_ASYNC_DROP",
                    "direction=" + offset
                            + ", navGeneration="
                            + requestGeneration
                            + ", latest="
                            + navGeneration.get());
            return;
        }
        PacketNavigationResult result =
                navigateByOffset(offset);
        postBufferSnapshot("nav_async_result");
        ChunkEventLogger.logWarnEvent(
                "PLAYER_NAV_ASYNC_RESULT",
                "direction=" + offset
                        + ", result=" + result
                        + ", navGeneration="
                        + requestGeneration);
        if (listener == null) {
            return;
        }

        // The generation is checked again on the main thread, so a result that became stale in
        // between is not delivered.
        mainHandler.post(
                () -> deliverNavigationResult(
                        requestGeneration,
                        listener,
                        result,
                        offset));
    }

    private ChunkTextUnit takeTransitionPendingFor(TtsChunk packet) {
        ChunkTextUnit pending = takeTransitionPending(packet);
        if (pending != null) {
            return pending;
        }
        return resolveTransitionUnit(packet);
    }

    private boolean seekPlaylistToUnit(String unitId, TtsChunk packet) {
        // Works only when the unit's packet is already in the current playlist; otherwise the
        // caller rebuilds.
        if (player == null || packet == null || playlist.isEmpty()) {
            return false;
        }
        int index = indexOfPacket(packet.getPacketId());
        if (index < 0) {
            return false;
        }
        long seekPositionMs = computeStartPosition(packet, ChunkAudioCache.getInstance().getUnit(unitId));
        waitingForNextPacket = false;
        waitingForTargetUnit = false;
        focusUnitId = unitId;
        // pendingUnitId lets the next transition label this unit rather than the one found from
        // the packet start.
        pendingUnitId = unitId;
        startPositionMs = 0;
        ChunkEventLogger.logWarnEvent("PLAYER_NAV_SEEK_PLAYLIST", "unitId=" + unitId + ", packetId=" + packet.getPacketId() + ", index=" + index + ", positionMs=" + seekPositionMs + ", paused=" + paused);
        // Seeks straight to the unit's offset inside its packet, so startPositionMs is cleared to
        // keep it from being applied again.
        player.seekTo(index, seekPositionMs);
        if (!paused && isGenerationCurrent("seekPlaylistToUnit.play")) {
            player.play();
        }
        postBufferSnapshot("nav_seek_playlist");
        return true;
    }

    private PacketNavigationResult navigateToUnit(String unitId, int offset) {
        // These target ids replace the old ones even when the unit has no audio yet.
        targetUnitId = unitId;
        focusUnitId = unitId;
        TtsChunk targetPacket = ChunkAudioCache.getInstance().findPacketForUnit(unitId);
        // A packet for the unit exists, so playback seeks within the playlist when possible and
        // otherwise rebuilds from that unit.
        if (targetPacket != null) {
            ChunkEventLogger.logWarnEvent(offset > 0 ? "PLAYER_NAV_NEXT_UNIT_PLAY" : "PLAYER_NAV_PREVIOUS_UNIT_PLAY", "targetUnitId=" + unitId + ", packetId=" + targetPacket.getPacketId() + ", direction=" + offset);
            if (seekPlaylistToUnit(unitId, targetPacket)) {
                return PacketNavigationResult.PLAYING;
            }
            rebuildPlaylist(unitId);
            startPlayback();
            return PacketNavigationResult.PLAYING;
        }
        // No audio yet: playback is paused and marked waiting so arriving packets go to
        // handleTargetPacket.
        waitingForTargetUnit = true;
        // Only a forward move sets waitingForNextPacket; a backward wait is tracked by
        // waitingForTargetUnit alone.
        waitingForNextPacket = offset > 0;
        ChunkEventLogger.logWarnEvent(offset > 0 ? "PLAYER_NAV_NEXT_UNIT_WAIT" : "PLAYER_NAV_PREVIOUS_UNIT_WAIT", "targetUnitId=" + unitId + ", direction=" + offset + ", reason=noReadyPacket");
        cancelProgress();
        if (player != null && isGenerationCurrent("playTargetTextUnit.pause")) {
            player.pause();
        }
        notifyBufferingStart(offset > 0 ? "nav_next_wait_packet" : "nav_previous_wait_packet");
        return offset > 0 ? PacketNavigationResult.WAITING_NEXT_PACKET : PacketNavigationResult.WAITING_PREVIOUS_PACKET;
    }

    private void refreshProtectedUnits(String reason) {
        TtsChunk current = currentPacket();

        if (current == null) {
            return;
        }

        // Trimming is keyed by chunk id, so nothing happens without a current packet that maps to
        // a chunk.
        String currentChunkId = chunkIdOf(current);
        if (TextUtils.isEmpty(currentChunkId)) {
            return;
        }

        trimPlaylist(currentChunkId);
        // Protected chunks are those queued for synthesis, those still in the playlist, the
        // target's chunk while waiting for it, and the current chunk.
        Set<String> protectedChunks =
                new HashSet<>(
                        ChunkSendTextManager.getInstance()
                                .getQueuedChunkIds());
        for (TtsChunk packet : playlist) {
            String chunkId = chunkIdOf(packet);
            if (!TextUtils.isEmpty(chunkId)) {
                protectedChunks.add(chunkId);
            }
        }
        boolean protectTarget =
                waitingForTargetUnit
                        && !TextUtils.isEmpty(targetUnitId);
        if (protectTarget) {
            String targetChunkId =
                    ChunkAudioCache.getInstance()
                            .getChunkIdForUnit(targetUnitId);
            if (!TextUtils.isEmpty(targetChunkId)) {
                protectedChunks.add(targetChunkId);
            }
        }
        protectedChunks.add(currentChunkId);
        Set<String> protectedUnits =
                ChunkAudioCache.getInstance().trimWindow(currentChunkId, 2, protectedChunks);
        protectedUnits.addAll(
                ChunkAudioCache.getInstance()
                        .collectUnitsOfChunks(protectedChunks));

        // The target, focused and playing units are added explicitly, so the unit order trim never
        // drops them.
        if (!TextUtils.isEmpty(targetUnitId)) {
            protectedUnits.add(targetUnitId);
        }
        if (!TextUtils.isEmpty(focusUnitId)) {
            protectedUnits.add(focusUnitId);
        }
        if (!TextUtils.isEmpty(currentUnitId)) {
            protectedUnits.add(currentUnitId);
        }
        ChunkSendTextManager.getInstance()
                .trimUnitOrder(protectedUnits);

        ChunkEventLogger.logWarnEvent(
                "WINDOW_TRIM",
                "reason=" + reason
                        + ", currentChunkId="
                        + currentChunkId
                        + ", keepPrevious=2"
                        + ", protectTargetChunk="
                        + protectTarget
                        + ", protectedChunks="
                        + protectedChunks.size()
                        + ", keepUnitIds="
                        + protectedUnits.size());
    }

    private void trimPlaylist(
            String keepCurrentChunkId) {
        if (player == null
                || playlist.isEmpty()) {
            return;
        }
        int currentIndex =
                player.getCurrentMediaItemIndex();
        // At index 0 or with no current item nothing lies behind the current item, so nothing is
        // removed.
        if (currentIndex <= 0) {
            return;
        }
        int removed = 0;
        // Items are removed from the front while the head belongs to another chunk than the
        // current one. Example: [A1, A2, B1, B2] at index 2 removes A1 and A2, leaving [B1, B2] at
        // index 0.
        while (currentIndex > 0
                && !playlist.isEmpty()
                && !TextUtils.equals(
                chunkIdOf(
                        playlist.get(0)),
                keepCurrentChunkId)) {
            playlist.remove(0);
            try {
                player.removeMediaItem(0);
                // The index falls with each removal so it keeps pointing at the same current item.
                currentIndex--;
                removed++;
            } catch (Exception error) {
                ChunkEventLogger.logDebugEvent(
                        "WINDOW_TRIM",
                        "removeMediaItem failed=" + error.getMessage());
                // Stops at the first removal error instead of retrying.
                break;
            }
        }
        if (removed > 0) {
            ChunkEventLogger.logWarnEvent(
                    "WINDOW_TRIM",
                    "playlist removed="
                            + removed
                            + ", remain="
                            + playlist.size());
        }
    }

    private boolean isReadyToAdvance() {
        androidx.media3.exoplayer.ExoPlayer currentPlayer = player;
        // With nothing queued there is no earlier audio to wait for, so a deferred failure may be
        // handled at once.
        if (currentPlayer == null || playlist.isEmpty()) {
            return true;
        }
        // A user pause while audio remains holds failures back until playback moves on.
        if (paused && !waitingForNextPacket && !waitingForTargetUnit) {
            return false;
        }
        int playbackState = currentPlayer.getPlaybackState();
        return waitingForNextPacket
                || waitingForTargetUnit
                || playbackState == androidx.media3.common.Player.STATE_ENDED;
    }

    private boolean hasPendingPacket() {
        // Reads the playlist tail, not the lastPacket field, which tracks the current packet
        // instead.
        TtsChunk lastPacket =
                playlist.isEmpty()
                        ? null : playlist.get(playlist.size() - 1);
        if (lastPacket == null) {
            return false;
        }
        // Same successor test as nextPacket: a getTextStart below getTextLength means another
        // packet of the same chunk follows.
        return lastPacket.getTextStart() < lastPacket.getTextLength();
    }

    private boolean hasPendingChunk() {
        String lastChunkId = getLastChunkId();
        // Empty when the playlist is empty, so an empty playlist never counts as a pending chunk.
        return !TextUtils.isEmpty(lastChunkId)
                && ChunkSendTextManager.getInstance().hasPendingWorkFor(lastChunkId);
    }

    private int appendReadyPackets() {
        if (!isGenerationCurrent(
                "appendStrictSequentialReadyAfterPlaylist")) {
            return 0;
        }
        if (player == null ||
                playlist.isEmpty()) {
            return 0;
        }
        int appended = 0;
        TtsChunk last =
                playlist.get(playlist.size() - 1);
        TtsChunk next = last;
        // Follows nextPacket from the tail, within the chunk and then into the next chunk, until
        // no successor is cached.
        while ((next = nextPacket(next)) != null) {
            // Meeting a packet already in the playlist ends the walk, so the chain cannot loop.
            if (containsPacket(next.getPacketId())) {
                return appended;
            }
            File file = new File(next.getText());
            // A missing file stops the walk, so playback never skips over a packet that has no
            // audio.
            if (!file.exists()) {
                ChunkEventLogger.logInfoEvent(
                        "PLAYER_APPEND_SKIP",
                        "packetId=" + next.getPacketId()
                                + ", reason=fileMissing");
                return appended;
            }
            playlist.add(next);
            // Each packet is added to the playlist and the player together, keeping their indexes
            // aligned.
            appendPacketToPlayer(next);
            appended++;
            ChunkEventLogger.logInfoEvent(
                    "PLAYER_APPEND_SEQUENTIAL",
                    "packetId="
                            + next.getPacketId()
                            + ", order="
                            + next.getTextStart()
                            + "/" + next.getTextLength()
                            + ", playlistPackets="
                            + playlist.size());
        }

        return appended;
    }

    private void rebuildPlaylist(String unitId) {
        if (player == null) {
            ChunkEventLogger.logDebugEvent(
                    "PLAYER_REBUILD_SKIP",
                    "unitId=" + unitId + ", reason=noPlayer");
            return;
        }

        TtsChunk targetPacket = ChunkAudioCache.getInstance().findPacketForUnit(unitId);
        if (targetPacket == null) {
            ChunkEventLogger.logDebugEvent(
                    "PLAYER_REBUILD_SKIP",
                    "unitId=" + unitId + ", reason=noPacket");
            return;
        }
        String chunkId = chunkIdOf(targetPacket);
        ChunkBatch result = ChunkAudioCache.getInstance().getResult(chunkId);
        ChunkTextUnit targetUnit = ChunkAudioCache.getInstance().getUnit(unitId);
        // Nothing is cleared when the chunk result is missing, so the old playlist keeps playing.
        if (result == null) {
            ChunkEventLogger.logDebugEvent("PLAYER_REBUILD_SKIP", "unitId=" + unitId + ", chunkId=" + chunkId + ", reason=noChunkResult");
            return;
        }
        playlist.clear();
        lastPacket = null;
        waitingForNextPacket = false;
        waitingForTargetUnit = false;
        targetUnitId = unitId;
        focusUnitId = unitId;
        // pendingUnitId lets the first transition after the rebuild report this unit even when the
        // packet starts with an earlier one.
        pendingUnitId = unitId;
        // The offset inside the first packet is computed before clearing, so startPlayback can
        // begin mid-packet at the unit.
        startPositionMs = computeStartPosition(targetPacket, targetUnit);
        player.stop();
        player.clearMediaItems();
        // Packets are added from the target's order upward, one consecutive order at a time.
        // Example: target order 2 and chunk orders 1, 2, 3, 5 skip 1, add 2 and 3, then stop at
        // the gap before 5.
        int expectedOrder =
                targetPacket.getTextStart();
        for (TtsChunk packet : result.getChunks()) {
            if (packet.getTextStart()
                    < expectedOrder) {
                continue;
            }
            if (packet.getTextStart()
                    != expectedOrder) {
                ChunkEventLogger.logInfoEvent(
                        "PLAYER_REBUILD_STOP",
                        "unitId=" + unitId
                                + ", reason=orderGap"
                                + ", expectedOrder="
                                + expectedOrder
                                + ", actualOrder="
                                + packet.getTextStart()
                                + ", packetId="
                                + packet.getPacketId());
                break;
            }
            // A missing file ends the run, like a gap; appendReadyPackets can extend the playlist
            // once files appear.
            if (!new File(packet.getText()).exists()) {
                ChunkEventLogger.logInfoEvent(
                        "PLAYER_REBUILD_STOP",
                        "unitId=" + unitId
                                + ", reason=fileMissing"
                                + ", expectedOrder="
                                + expectedOrder
                                + ", packetId="
                                + packet.getPacketId());
                break;
            }
            playlist.add(packet);
            // lastPacket points at the first added packet, which the player will play first.
            if (lastPacket == null) {
                lastPacket = packet;
            }
            appendPacketToPlayer(packet);
            ChunkEventLogger.logInfoEvent(
                    "PLAYER_ADD_PACKET",
                    "unitId=" + unitId
                            + ", packetId="
                            + packet.getPacketId()
                            + ", order="
                            + packet.getTextStart()
                            + "/" + packet.getTextLength()
                            + ", path=" + packet.getText());
            expectedOrder++;
        }
        ChunkEventLogger.logWarnEvent(
                "PLAYER_PLAYLIST_READY",
                "unitId=" + unitId
                        + ", chunkId=" + chunkId
                        + ", packets=" + playlist.size()
                        + ", startPositionMs="
                        + startPositionMs);
        postBufferSnapshot(
                "rebuild_playlist");
        refreshProtectedUnits(
                "rebuild_playlist");
    }

    private void appendPacketToPlayer(TtsChunk packet) {
        File file = new File(packet.getText());
        MediaItem mediaItem = new MediaItem.Builder()
                .setMediaId(packet.getPacketId())
                .setUri(Uri.fromFile(file))
                .build();
        // A zero-byte file becomes 100 ms of silence (100_000 microseconds) instead of an item
        // with no audio to play.
        if (file.length() == 0) {
            // 空音频文件用一段静音代替
            androidx.media3.exoplayer.source.SilenceMediaSource silence =
                    new androidx.media3.exoplayer.source.SilenceMediaSource.Factory()
                            .setDurationUs(100_000)
                            .createMediaSource();
            // The silence carries the same media item and id, so playlist and player indexes stay
            // aligned.
            silence.updateMediaItem(mediaItem);
            player.addMediaSource(silence);
            ChunkEventLogger.logDebugEvent(
                    "PLAYER_EMPTY_AUDIO_SILENCE",
                    "packetId=" + packet.getPacketId());
            return;
        }
        player.addMediaItem(mediaItem);
    }

    private void deliverNavigationResult(long requestGeneration, PacketNavigationListener listener, PacketNavigationResult result, int offset) {
        // Checked on the main thread, so a result is dropped if a newer navigation or session
        // started after it was computed.
        if (requestGeneration != navGeneration.get()) {
            ChunkEventLogger.logInfoEvent("PLAYER_NAV_CALLBACK_DROP", "direction=" + offset + ", result=" + result + ", navGeneration=" + requestGeneration + ", latest=" + navGeneration.get());
            return;
        }
        listener.onResult(result);
    }

    private void dispatchDeferredSynthesisFailure(ChunkSessionCallback scope, DeferredFailure failure) {
        // Each dispatcher below repeats the generation check on the main thread because a stop may
        // run between posting and delivery.
        if (!isGenerationCurrent("dispatchDeferredSynthesisFailure")) {
            return;
        }
        scope.onChunkFailed(failure.chunkId, failure.code, failure.message);
    }

    private void dispatchDeferredInputFailure(ChunkSessionCallback scope, DeferredFailure failure) {
        if (!isGenerationCurrent("dispatchDeferredInputFailure")) {
            return;
        }
        scope.onChunkFailed(failure.chunkId, failure.code, failure.message);
    }

    private void dispatchBufferingStart(ChunkSessionCallback scope) {
        if (!isGenerationCurrent("dispatchSpeakBufferingStart")) {
            return;
        }
        scope.onSpeakBufferingStart();
    }

    private void dispatchBufferingEnd(ChunkSessionCallback scope) {
        if (!isGenerationCurrent("dispatchSpeakBufferingEnd")) {
            return;
        }
        scope.onSpeakBufferingEnd();
    }

    private void dispatchSpeakFinish(ChunkSessionCallback scope) {
        if (!isGenerationCurrent("dispatchSpeakFinish")) {
            ChunkEventLogger.logInfoEvent("PLAYER_FINISH_IGNORE", "reason=invalidGeneration");
            return;
        }
        scope.onSpeakFinish();
    }

    private void dispatchBufferSnapshot(ChunkSessionCallback scope, ChunkPlaybackBufferEvent event) {
        if (!isGenerationCurrent("dispatchBufferSnapshot")) {
            return;
        }
        scope.onChunkPlaybackBufferChanged(event);
    }

    private boolean isGenerationCurrent(String caller) {
        // Both values are read without a lock; a change between the two reads only makes this call
        // report stale.
        long activeValue = activeGeneration;
        long latestValue = latestGeneration.get();
        if (activeValue == latestValue) {
            return true;
        }
        ChunkEventLogger.logInfoEvent("PLAYER_GENERATION_STALE", "caller=" + caller + ", activeGeneration=" + activeValue + ", latestGeneration=" + latestValue);
        return false;
    }

    private ChunkTextUnit resolveTransitionUnit(TtsChunk packet) {
        String chunkId = chunkIdOf(packet);
        int packetBegin = packet.getUnitStart();
        int packetEnd = packet.getUnitEnd();
        // The unit at the packet's first offset is preferred; otherwise any unit overlapping the
        // packet's range is used.
        ChunkTextUnit startUnit = ChunkAudioCache.getInstance().findUnitAt(chunkId, packetBegin);
        if (startUnit != null) {
            return startUnit;
        }
        return ChunkAudioCache.getInstance().findUnit(chunkId, packetBegin, packetEnd);
    }

    private boolean containsPacket(String packetId) {
        for (TtsChunk packet : playlist) {
            if (TextUtils.equals(packet.getPacketId(), packetId)) {
                return true;
            }
        }
        return false;
    }

    private String getFirstUnitId() {
        // Returns the chunk id of the first playlist packet, or empty when the playlist is empty.
        return playlist.isEmpty() ? "" : chunkIdOf(playlist.get(0));
    }

    private String getLastPacketId() {
        // "-" marks an empty playlist in log lines.
        return playlist.isEmpty() ? "-" : playlist.get(playlist.size() - 1).getPacketId();
    }

    private String getLastChunkId() {
        return playlist.isEmpty() ? "" : chunkIdOf(playlist.get(playlist.size() - 1));
    }

    private int indexOfPacket(String packetId) {
        // An empty id matches nothing, so -1 is returned without scanning.
        if (TextUtils.isEmpty(packetId)) {
            return -1;
        }
        for (int i = 0; i < playlist.size(); i++) {
            TtsChunk packet = playlist.get(i);
            if (packet != null && TextUtils.equals(packet.getPacketId(), packetId)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Example: order 2 with getTextLength 3 looks up order 3 in the same chunk; order 3 of 3 moves
     * to the first packet of the next chunk.
     */
    private TtsChunk nextPacket(TtsChunk packet) {
        if (packet == null) {
            return null;
        }

        String chunkId = chunkIdOf(packet);
        int next = packet.getTextStart();

        if (next < packet.getTextLength()) {
            return ChunkAudioCache.getInstance().findPacket(chunkId, next + 1);
        }

        return ChunkAudioCache.getInstance().getFirstPacketOfNextChunk(chunkId);
    }

    private long computeStartPosition(TtsChunk packet, ChunkTextUnit unit) {
        // Zero when the unit starts at or before the packet's first offset, so playback starts at
        // the packet start.
        if (packet == null || unit == null || unit.getStart() <= packet.getUnitStart()) {
            return 0;
        }
        Timestamp[] stamps = timestampsOf(packet);
        if (stamps.length == 0) {
            return 0;
        }
        // Offsets advance by each stamp's text length, with "SIL" counting as one. Example: unit
        // start 10, target 14, stamps "ab"@0, "SIL"@200, "cd"@300 reach 12, then 13, then 15 > 14,
        // giving 300 ms.
        int accumulated = 0;
        for (Timestamp stamp : stamps) {
            String text = stamp.getText();
            int length = TextUtils.equals("SIL", text) ? 1 : text.length();
            if (packet.getUnitStart() + accumulated + length > unit.getStart()) {
                return Math.max(0, stamp.getStartTime());
            }
            accumulated += length;
        }
        // Zero when the timestamps never reach the unit's start.
        return 0;
    }

    private void notifyBufferingStart(String reason) {
        // Repeated starts while already buffering send no extra callback.
        if (buffering) {
            return;
        }
        buffering = true;
        ChunkEventLogger.logWarnEvent("PLAYER_BUFFERING_START", "reason=" + reason + ", " + describeState());
        ChunkSessionCallback scope = listener;
        if (scope == null) {
            return;
        }
        mainHandler.post(() -> dispatchBufferingStart(scope));
    }

    private void notifyBufferingEnd(String reason) {
        if (!buffering) {
            return;
        }
        buffering = false;
        ChunkEventLogger.logWarnEvent("PLAYER_BUFFERING_END", "reason=" + reason + ", " + describeState());
        ChunkSessionCallback scope = listener;
        if (scope == null) {
            return;
        }
        mainHandler.post(() -> dispatchBufferingEnd(scope));
    }

    private void postBufferSnapshot(String reason) {
        // The event is built on the player thread from the current packet, then delivered on the
        // main thread.
        ChunkPlaybackBufferEvent event = buildBufferSnapshot(currentPacket());
        ChunkEventLogger.logWarnEvent("BUFFER_SNAPSHOT", "reason=" + reason + ", " + event);
        ChunkSessionCallback scope = listener;
        if (scope == null) {
            return;
        }
        mainHandler.post(() -> dispatchBufferSnapshot(scope, event));
    }

    private void emitHighlight() {
        if (!isGenerationCurrent("emitHighlight")) {
            return;
        }
        TtsChunk packet = currentPacket();
        ChunkSessionCallback scope = listener;
        // Throttled logging only; no highlight is sent without a packet, listener and player.
        if (packet == null || scope == null || player == null) {
            if (isHighlightLogDue()) {
                ChunkEventLogger.logInfoEvent("HIGHLIGHT_SKIP", "reason=missingContext" + ", hasPacket=" + (packet != null)
                        + ", hasListener=" + (scope != null)
                        + ", hasPlayer=" + (player != null)
                        + ", playlistPackets=" + playlist.size()
                        + ", targetUnitId=" + targetUnitId);
            }
            return;
        }

        long positionMs = player.getCurrentPosition();
        Timestamp[] timestamps = timestampsOf(packet);
        int packetStart = packet.getUnitStart();
        int packetLimit = packet.getUnitEnd();
        TextRange localHighlightText =
                locateHighlight(packet, timestamps, positionMs);
        String highlightText =
                localHighlightText.text;
        // The packet-local range is shifted by the packet's start and clamped into its range.
        // Example: start 100, limit 120, local 5-8 give 105-108.
        int absoluteStart =
                Math.max(
                        packetStart,
                        Math.min(
                                packetLimit,
                                localHighlightText.start + packetStart));
        int absoluteEnd =
                Math.max(
                        absoluteStart,
                        Math.min(
                                packetLimit,
                                packetStart + localHighlightText.end));

        ChunkTextUnit unit =
                ChunkAudioCache
                        .getInstance()
                        .findUnit(
                                chunkIdOf(packet),
                                absoluteStart,
                                absoluteEnd);
        if (unit == null) {
            if (isHighlightLogDue()) {
                ChunkEventLogger.logInfoEvent("HIGHLIGHT_SKIP", "packetId=" + packet.getPacketId() + ", wordStart=" + absoluteStart + ", wordEnd=" + absoluteEnd + ", reason=noItem");
            }
            return;
        }

        // The unit under the highlight becomes both current and focused, which navigation later
        // uses as its base.
        currentUnitId = unit.getId();
        focusUnitId = unit.getId();
        int unitStart = unit.getStart();
        // Converted to offsets inside the unit and clamped to its text. Example: chunk range
        // 105-108 in a unit starting at 103 with 10 chars gives 2-5.
        int relativeBegin =
                Math.max(
                        0,
                        absoluteStart - unitStart);
        int relativeEnd =
                Math.min(
                        unit.getText().length(),
                        Math.max(
                                relativeBegin,
                                absoluteEnd - unitStart));
        ChunkMeta chunkMeta = new ChunkMeta(
                unit.getId(),
                relativeBegin,
                relativeEnd,
                highlightText,
                packet.getPacketId(),
                positionMs);
        if (isHighlightLogDue()) {
            ChunkEventLogger.logInfoEvent(
                    "HIGHLIGHT",
                    "unitId=" + unit.getId()
                            + ", local=" + relativeBegin
                            + "-" + relativeEnd
                            + ", chunk=" + absoluteStart
                            + "-" + absoluteEnd
                            + ", packetId="
                            + packet.getPacketId()
                            + ", positionMs="
                            + positionMs
                            + ", text=" + highlightText);
        }
        mainHandler.post(() -> dispatchHighlight(scope, chunkMeta));
    }

    private void dispatchHighlight(ChunkSessionCallback scope, ChunkMeta meta) {
        if (!isGenerationCurrent("dispatchHighlight")) {
            return;
        }
        scope.onChunkTokenReceived(meta);
    }

    private TtsChunk currentPacket() {
        androidx.media3.exoplayer.ExoPlayer currentPlayer = player;
        if (currentPlayer == null) {
            return null;
        }
        int index = currentPlayer.getCurrentMediaItemIndex();
        if (index < 0 || index >= playlist.size()) {
            return null;
        }
        // Side effect: every lookup also updates lastPacket for getSnapshot.
        lastPacket = playlist.get(index);
        return lastPacket;
    }

    private ChunkPlaybackBufferEvent buildBufferSnapshot(TtsChunk packet) {
        ChunkSendTextManager.QueueSnapshot queue =
                ChunkSendTextManager.getInstance().snapshot();
        // The cache's buffered info for the given packet may be null-keyed; a null packet is
        // reported with an empty current id.
        ChunkAudioCache.BufferedInfo cache =
                ChunkAudioCache.getInstance().getBufferedInfo(packet);
        String currentPacketId = packet == null ? "" : packet.getPacketId();
        return new ChunkPlaybackBufferEvent(
                cache.getBufferedBytes(),
                queue.getTextLength(),
                queue.getPendingUnitCount(),
                queue.getQueuedChunkCount(),
                queue.isBusy(),
                currentPacketId,
                cache.getPacketId());
    }

    // 高亮日志节流，按配置的间隔输出
    private boolean isHighlightLogDue() {
        ChunkConfig config = ChunkConfig.getInstance();
        // Logging can be turned off in config, in which case this always reports not due.
        if (!config.isHighlightLogEnabled()) {
            return false;
        }
        long now = System.currentTimeMillis();
        if (now - lastHighlightLogTime < config.getHighlightLogIntervalMs()) {
            return false;
        }
        lastHighlightLogTime = now;
        return true;
    }

    // 根据播放位置计算分包文本内的高亮区间
    private TextRange locateHighlight(
            TtsChunk packet,
            Timestamp[] timestamps,
            long positionMs) {
        String packetText = packet.getDisplayText();
        // Empty display text yields an empty range, so no characters are highlighted.
        if (TextUtils.isEmpty(packetText)) {
            return new TextRange(0, 0, "");
        }
        // Without timestamps the whole display text is highlighted.
        if (timestamps.length == 0) {
            int fallbackUnits =
                    Math.max(
                            1,
                            packetText.length());
            return new TextRange(
                    0,
                    fallbackUnits,
                    packetText);
        }

        int activeTimestamp =
                findTimestampIndex(
                        timestamps,
                        positionMs);
        // An exact match of the timestamp words in the text is tried first; the estimate below is
        // the fallback.
        TextRange exact =
                locateTextRange(
                        packetText,
                        timestamps,
                        activeTimestamp);
        if (exact != null) {
            return exact;
        }

        // Estimate: each earlier timestamp is counted as its length ("SIL" as one) and the active
        // one spans its own length. Example: "ab", "SIL", "cde" with index 2 active gives cursor 3
        // and range 3-6 if the text is long enough.
        int packetCursor = 0;
        int activeLength =
                Math.max(
                        1,
                        packetText.length());
        String activeText = packetText;

        for (int i = 0; i < timestamps.length; i++) {
            String timestampText =
                    timestamps[i].getText();
            int units =
                    estimateUnitLength(
                            timestampText);
            if (i == activeTimestamp) {
                activeLength = units;
                activeText = timestampText;
                break;
            }
            packetCursor += units;
        }

        // The range is clamped to the text end and then pulled back to keep its length where
        // possible.
        int end =
                Math.min(
                        packetText.length(),
                        packetCursor + activeLength);
        int start =
                Math.max(
                        0,
                        end - activeLength);

        return new TextRange(
                start,
                end,
                activeText);
    }

    private static Timestamp[] timestampsOf(TtsChunk packet) {
        Timestamp[] stamps =
                packet.getTimestamps();
        // A null array becomes empty so callers can check length without null tests.
        return stamps == null ? new Timestamp[0] : stamps;
    }

    private TextRange locateTextRange(
            String packetText,
            Timestamp[] timestamps,
            int activeTimestamp) {
        if (activeTimestamp < 0
                || activeTimestamp >= timestamps.length) {
            return null;
        }

        int cursor = 0;

        for (int i = 0; i < timestamps.length; i++) {
            String timestampText =
                    timestamps[i].getText();
            // Empty timestamp texts take up no characters and are skipped.
            if (TextUtils.isEmpty(timestampText)) {
                continue;
            }

            // "SIL" takes the next non-space character, or none at the end of the text.
            if (TextUtils.equals(
                    "SIL",
                    timestampText)) {
                int silenceStart =
                        skipWhitespace(
                                packetText,
                                cursor);
                int silenceEnd =
                        Math.min(
                                packetText.length(),
                                silenceStart + 1);
                if (i == activeTimestamp) {
                    return new TextRange(
                            silenceStart,
                            silenceEnd,
                            timestampText);
                }
                cursor = silenceEnd;
                continue;
            }

            int start =
                    findTextOffset(
                            packetText,
                            timestampText,
                            cursor);
            // Any word that does not match at the cursor aborts the whole match, so the caller
            // falls back to the estimate.
            if (start < 0) {
                return null;
            }

            int end =
                    Math.min(
                            packetText.length(),
                            start + timestampText.length());
            if (i == activeTimestamp) {
                return new TextRange(
                        start,
                        end,
                        timestampText);
            }
            // The cursor moves past each matched word so the next one is matched after it.
            cursor = end;
        }

        return null;
    }

    private int findTextOffset(
            String packetText,
            String timestampText,
            int cursor) {
        int searchFrom =
                skipWhitespace(
                        packetText,
                        cursor);
        // Nothing is left to match after the whitespace, so the word cannot be found.
        if (searchFrom >= packetText.length()) {
            return -1;
        }

        int start =
                packetText.indexOf(
                        timestampText,
                        searchFrom);
        if (start < 0) {
            return -1;
        }

        // Only whitespace may lie between the cursor and the match; otherwise the word is not the
        // next word. Example: "  hello world" from cursor 0 finds "hello" at 2, but looking for
        // "world" from there fails.
        for (int i = searchFrom; i < start; i++) {
            if (!isWhitespace(
                    packetText.charAt(i))) {
                return -1;
            }
        }
        return start;
    }

    private int skipWhitespace(
            String text,
            int start) {
        int index = Math.max(0, start);
        while (index < text.length()
                && isWhitespace(
                text.charAt(index))) {
            index++;
        }
        return index;
    }

    private boolean isWhitespace(char value) {
        // U+3000, the ideographic space, also counts as whitespace for matching.
        return Character.isWhitespace(value)
                || value == '\u3000';
    }

    private static final class TextRange {
        final int start;
        final int end;
        final String text;

        TextRange(int start, int end, String text) {
            this.start = start;
            this.end = end;
            // A null text becomes empty, so callers never receive null in a highlight.
            this.text = text == null ? "" : text;
        }
    }

    private String resolveCurrentUnit() {
        // A focused unit always wins and no player lookup is done.
        if (!TextUtils.isEmpty(focusUnitId)) {
            return focusUnitId;
        }
        ChunkTextUnit unit = resolveHighlightUnitOrNull();
        // A unit found from the playback position also becomes current and focused, so a repeated
        // navigation starts from it.
        if (unit != null) {
            currentUnitId = unit.getId();
            focusUnitId = unit.getId();
            return unit.getId();
        }
        return !TextUtils.isEmpty(currentUnitId) ? currentUnitId : targetUnitId;
    }

    private String resolvePlayableUnit() {
        // Candidates are tried in order (current, focus, the unit under the position, target),
        // each only if its audio is cached.
        if (!TextUtils.isEmpty(currentUnitId) && isUnitCached(currentUnitId)) {
            return currentUnitId;
        }
        if (!TextUtils.isEmpty(focusUnitId) && isUnitCached(focusUnitId)) {
            return focusUnitId;
        }
        ChunkTextUnit highlightUnit = resolveHighlightUnitOrNull();
        if (highlightUnit != null && !TextUtils.isEmpty(highlightUnit.getId()) && isUnitCached(highlightUnit.getId())) {
            currentUnitId = highlightUnit.getId();
            focusUnitId = highlightUnit.getId();
            return highlightUnit.getId();
        }
        return !TextUtils.isEmpty(targetUnitId) && isUnitCached(targetUnitId) ? targetUnitId : null;
    }

    private ChunkTextUnit resolveHighlightUnitOrNull() {
        TtsChunk packet = currentPacket();
        if (packet == null || player == null) {
            return null;
        }
        Timestamp[] stamps = timestampsOf(packet);
        int packetStart = packet.getUnitStart();
        int packetLimit = packet.getUnitEnd();
        long positionMs = player.getCurrentPosition();
        // Without timestamps any unit overlapping the packet's range is returned.
        if (stamps.length == 0) {
            return ChunkAudioCache.getInstance().findUnit(chunkIdOf(packet), packetStart, packetLimit);
        }
        int cursor = 0;
        int length = Math.max(1, packet.getDisplayText().length());
        for (Timestamp stamp : stamps) {
            String text = stamp.getText();
            int units = TextUtils.equals("SIL", text) ? 1 : text.length();
            // Only a stamp whose time span contains the position sets the length; if none does,
            // the cursor covers every stamp and the length is the whole display text.
            if (positionMs >= stamp.getStartTime() && positionMs <= stamp.getEndTime()) {
                length = units;
                break;
            }
            cursor += units;
        }
        // The range is shifted by the packet start and clamped into the packet's range before the
        // unit lookup.
        int relativeEnd = Math.min(packetLimit, cursor + packetStart + length);
        int relativeStart = Math.max(packetStart, relativeEnd - length);
        return ChunkAudioCache.getInstance().findUnit(chunkIdOf(packet), relativeStart, relativeEnd);
    }

    private int findTimestampIndex(Timestamp[] timestamps, long positionMs) {
        if (timestamps.length == 0) {
            return -1;
        }
        for (int i = 0; i < timestamps.length; i++) {
            Timestamp timestamp = timestamps[i];
            // A position in a gap before a stamp maps to the previous stamp; before the first
            // stamp it maps to 0. Example: spans 0-100 and 200-300 map 150 to 0 and 400 to 1.
            if (positionMs < timestamp.getStartTime()) {
                return Math.max(0, i - 1);
            }
            if (positionMs >= timestamp.getStartTime() && positionMs <= timestamp.getEndTime()) {
                return i;
            }
        }
        return timestamps.length - 1;
    }

    private int estimateUnitLength(String text) {
        // "SIL" counts as one; other texts count as their length but never less than one, null
        // included.
        return TextUtils.equals("SIL", text) ? 1 : Math.max(1, text == null ? 0 : text.length());
    }

    private void scheduleProgress() {
        // Removing first keeps exactly one loop on the handler even when playback toggles quickly.
        playerHandler.removeCallbacks(progressRunnable);
        playerHandler.post(progressRunnable);
    }

    private void cancelProgress() {
        playerHandler.removeCallbacks(progressRunnable);
    }

    private String describeState() {
        return "targetUnitId=" + targetUnitId
                + ", focusUnitId=" + focusUnitId
                + ", currentUnitId=" + currentUnitId;
    }

    private String chunkIdOf(TtsChunk packet) {
        // Empty for null; otherwise the packet id is reduced to its chunk id by
        // ChunkAudioCache.baseChunkId.
        return packet == null ? "" : ChunkAudioCache.baseChunkId(packet.getPacketId());
    }

    private static class InstanceHolder {
        private static final PlayerController INSTANCE = new PlayerController();
    }

    private static class DeferredFailure {
        final String chunkId;
        final int code;
        final String message;

        DeferredFailure(String chunkId, int resultCode, String errorMessage) {
            // A null chunk id becomes empty and a null message becomes a fixed default, so the
            // listener never receives null for either.
            this.chunkId = chunkId == null ? "" : chunkId;
            code = resultCode;
            message = errorMessage == null ? "chunk synthesize failed" : errorMessage;
        }
    }
}
