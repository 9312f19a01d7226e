/*
 * Plays synthesized speech files for utterances through one shared, lazily created MediaPlayer,
 * and sends playback and synthesis events to a single SpeakListener on the main thread through a
 * Handler that uses integer message codes. speak() plays at once when both the audio file and its
 * timestamp are present. Otherwise it queues the utterance, polls for the file every 500 ms and
 * starts a timeout that reports an error. Playback runs on a single-thread executor and re-checks
 * player identity and the running flag under the instance lock after each blocking MediaPlayer
 * step, so a stop in between makes it return without starting. stop() and sendError() both end in
 * internalReset(), which cancels the timeout, query and progress timers, clears cached timestamps
 * and releases the player.
 */
package com.zenvivo.customSynthesize.library.synthesize;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.LruCache;

import com.zenvivo.customSynthesize.library.bean.Timestamp;
import com.zenvivo.customSynthesize.library.bean.Utterance;

import com.zenvivo.customSynthesize.library.config.ChunkConfig;
import common.DebugLog;
import speech.SpeakListener;

import model.ErrorBean;
import synthesis.SynthesisError;
import synthesis.SynthesisPacket;

import speech.synthesis.SynthesizeState;

import playback.SynthesisCallback;

import tts.TtsLog;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import tts2.TtsDataManager;
import tts2.TtsFileUtils;
import tts2.UtteranceQueue;

/**
 * Process-wide singleton (see getInstance); the mutating entry points and timer callbacks
 * coordinate through the lock on this instance.
 */
public class SynthesisSpeaker implements Speaker {

    private SpeakListener listener;
    /**
     * Maps utterance id to its timestamp, with at most 500 entries because LruCache counts each
     * entry as 1 by default; once the least recently used entry is evicted, isCached reports false
     * for that id even if its audio file still exists.
     */
    protected volatile LruCache<String, Timestamp> timestampCache = new LruCache<>(500);
    /**
     * Timestamp of the utterance now playing: set by speakChange when playback starts, cleared by
     * internalReset, and read by the progress conversion in getPlayPosition and updateProgress.
     */
    protected volatile Timestamp currentTimestamp = null;
    /**
     * internalReset sets this to 0; sendLongTextModeProcess declares its own local of the same
     * name and does not touch this field.
     */
    protected int counter = 0;
    private TimerTask timeoutTask;
    private Timer timeoutTimer;
    private TimerTask queryTask;  // 文件查询定时任务
    private Timer queryTimer;
    private TimerTask progressTask;
    private Timer progressTimer;
    /**
     * Progress value in the same units getPlayPosition returns (text length times 200 at the end
     * of the audio); internalReset sets it back to 0.
     */
    private int progressValue = 0;
    /**
     * Absolute path last passed to setDataSource; apart from that call it is read only for the
     * completion log.
     */
    private String currentPlayPath;

//    关于锁选择的总结
//
//    1. synchronized 的排他性
//            任何对 this（SynthesisSpeaker 实例）加锁的方法，全局同一时刻只有一个线程能执行。
//            这意味着即使你的方法访问的是不同的字段，只要它们都是同步方法，就会排队执行。
    private volatile MediaPlayer mediaPlayer;
    /**
     * True while speak() waits for an uncached utterance's file; the query task plays only while
     * it is true and clears it under the lock, so at most one tick starts playback.
     */
    private volatile boolean pendingPlay;
    /**
     * Set by pause() and cleared by speak(); internalPlay checks it after prepare(), so a pause
     * that arrives during preparation leaves the player prepared but not started.
     */
    private volatile boolean paused;

    /**
     * Mirrors MediaPlayer's lifecycle names. Only updateMediaState writes it. isPlaying,
     * getPlayPosition, pause and sendLongTextModeProcess check it before calling into the player.
     */
    private enum PlayState {
        IDLE, INITIALIZED, PREPARED, STARTED, PAUSED, STOPPED, COMPLETED, RELEASED, ERROR
    }
    private volatile PlayState playState = PlayState.IDLE;
    /**
     * startDefaultTimeout multiplies this by 1000, so the default wait is 30 * 1000 = 30000 ms.
     */
    private int timeoutSeconds = 30; // 播放器的默认超时
    /**
     * One worker thread, so plays run one at a time in submission order, and the blocking
     * prepare() inside internalPlay never runs on the caller's thread.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();


    /**
     * Bound to the main looper, so every listener callback runs on the main thread in the order
     * messages were sent. Codes: 0 start (utterance id), 1 pause, 2 resume, 3 finish, 4 stop, 5
     * audio received (info string), 6 error (ErrorBean), 7 packet, 8 progress, 9 word range, 10
     * buffering start, 11 buffering end, 12 server error. The listener is checked when the message
     * is handled, so messages still queued after setListener(null) are dropped.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case 0:
                    if (listener != null) {
                        listener.onSpeakStart((String) msg.obj);
                    }
                    break;
                case 1:
                    if (listener != null) {
                        listener.onSpeakPause();
                    }
                    break;
                case 2:
                    if (listener != null) {
                        listener.onSpeakResume();
                    }
                    break;
                case 3:
                    if (listener != null) {
                        listener.onSpeakFinish();
                    }
                    break;
                case 4:
                    if (listener != null) {
                        listener.onSpeakStop();
                    }
                    break;
                case 5:
                    if (listener != null) {
                        String info = (String) msg.obj;
                        listener.onAudioReceiveFinish(info);
                    }
                    break;
                case 6:
                    if (listener != null) {
                        ErrorBean errorData = (ErrorBean) msg.obj;
                        // The utterance passed along is whatever UtteranceQueue reports as
                        // processing when the message is handled, not when the error was raised.
                        listener.onError(errorData.getCode(), errorData.getMessage(), UtteranceQueue.getInstance().getProcessingUtterance());
                    }
                    break;
                case 7:
                    if (listener != null) {
                        SynthesisPacket packet = (SynthesisPacket) msg.obj;
                        listener.onAudioReceiveInfo(packet);
                    }
                    break;
                case 8:
                    if (listener != null) {
                        TtsLog.verbose("发送msg--》 MSG_SPEAK_CHANGE");
                        Timestamp time = (Timestamp) msg.obj;
                        // Falls back to 0 if the bundle lacks the key; sendSpeakProcess always
                        // puts 1.
                        float progressPercentage = msg.getData().getFloat("progressPercentage", 0.0f);
                        if (time != null) {
                            listener.onSpeakProgress(progressPercentage, time.getLength(), time.getTextBegin(), time.getText());
                        }
                    }
                    break;
                case 9: {
                    if (listener != null) {
                        Timestamp time = (Timestamp) msg.obj;
                        // Word range comes from sendLongTextModeProcess; both ends fall back to 0
                        // when absent.
                        int wordStart = msg.getData().getInt("wordStart", 0);
                        int wordEnd = msg.getData().getInt("wordEnd", 0);
                        if (time != null) {
                            listener.onWordRead(wordStart, wordEnd, time.getLength(), time.getTextBegin(), time.getText());
                        }
                    }
                    break;
                }
                case 10:
                    if (listener != null) {
                        listener.onSpeakBufferingStart();
                    }
                    break;
                case 11:
                    if (listener != null) {
                        SynthesisPacket packet = (SynthesisPacket) msg.obj;
                        listener.onSpeakBufferingEnd();
                    }
                    break;
                case 12:
                    if (listener != null) {
                        SynthesisError errorData = (SynthesisError) msg.obj;
                        listener.onTtsServerError(errorData);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Holder idiom: the JVM initializes this nested class on the first getInstance() call, which
     * creates the single instance lazily and exactly once.
     */
    private static abstract class SingletonHolder {
        private static final SynthesisSpeaker instance = new SynthesisSpeaker();
    }

    public static SynthesisSpeaker getInstance() {
        return SingletonHolder.instance;
    }

    /**
     * Private so getInstance is the only way in; the player and timers are created on demand, not
     * here.
     */
    private SynthesisSpeaker() {

    }

    /**
     * 添加合成返回的文字时间戳
     */
    @Override
    public void addResult(String utteranceId, Timestamp timeStamps) {
        // Replaces any earlier timestamp for the same id, and once 500 entries are held it evicts
        // the least recently used one.
        timestampCache.put(utteranceId, timeStamps);
        TtsLog.debugTagged("addResultItem -> mResultList.size " + timestampCache.size(), "addResultItem");
        DebugLog.info("SynthesisSpeaker", "addResultItem -> mResultList.size " + timestampCache.size(), "addResultItem");
    }

    /**
     * 判断是否已缓存
     */
    @Override
    public boolean isCached(String utteranceId) {
        // Cached means both the file on disk and the timestamp in memory; after internalReset
        // empties the cache, an existing file alone gives false. The get also refreshes the
        // entry's position in the LRU order.
        File file = TtsDataManager.getInstance().getAudioFile(utteranceId);
        boolean isFileExists = (file != null && file.exists());
        boolean existsTimestamp = timestampCache.get(utteranceId) != null;
        boolean isCached = isFileExists && existsTimestamp;
        TtsLog.debug("isCached: utteranceId=" + utteranceId
                + ", isCached=" + isCached
                + ", isFileExists=" + isFileExists
                + ", existsTimestamp=" + existsTimestamp);
        return isCached;
    }

    /**
     * 停止合成/播放
     */
    @Override
    public synchronized void stop() {
        TtsLog.debug("stopSpeaking: start");
        if (ChunkConfig.getInstance().isAuditLoggerEnabled()) {
            AuditLogger.getInstance(SynthesizeState.appContext).onStop();
        }
        internalReset();
        handler.sendEmptyMessage(4);
        TtsLog.debug("stopSpeaking: end");
    }

    /**
     * 核心函数，提供给其他模块调用
     */
    @Override
    public synchronized void speak(Utterance utterance, boolean ignorePlayError) {
        if (pendingPlay) { // 合成失败后，如果下一次播放，取消文件查询任务
            stopTimeoutTask();
            stopQueryTask();
            pendingPlay = false;
        }
        // Clearing the flag here means a pause issued before this call does not hold the new
        // utterance at the prepared stage.
        paused = false;
        String utteranceId = utterance.getUtteranceId();
        // Looked up before the cache check and captured by the executor lambda, so the play uses
        // this exact File object.
        File audioFile = TtsDataManager.getInstance().getAudioFile(utteranceId);
        TtsLog.debug("speakUtterance: utteranceId=" + utteranceId);
        // 查看音频文件是否存在
        if (isCached(utteranceId)) {
            // 查找到音频文件utteranceId，立即播放
            executor.execute(() -> playFile(audioFile, utterance));
        } else {
            // 没有查找到音频文件utteranceId
            TtsLog.warn("speakUtterance: utteranceId matched audioFile not exists, waiting -> utteranceId=" + utteranceId);
            // Appended with true as the second argument (preload passes false) before polling
            // starts.
            UtteranceQueue.getInstance().appendUtterance(utterance, true);
            // 循环检查一段时间
            waitForAudio(utterance.getUtteranceId());
        }

    }

    /**
     * Runs on the executor thread; it only forwards the id to internalPlay.
     */
    private void playFile(File audioFile, Utterance utterance) {
        internalPlay(audioFile, utterance.getUtteranceId());
    }

    /**
     * Used only to log how long reset, setDataSource and prepare took.
     */
    private long elapsedMillis(long end, long start) {
        return end - start;
    }

    /**
     * A partial wake lock keeps the CPU running during playback with the screen off; Android
     * requires the WAKE_LOCK permission for setWakeMode.
     */
    private MediaPlayer createMediaPlayer() {
        MediaPlayer mediaPlayer = new MediaPlayer();
        mediaPlayer.setWakeMode(SynthesizeState.appContext, PowerManager.PARTIAL_WAKE_LOCK);
        return mediaPlayer;
    }

    /**
     * Holds the lock only in three short sections, never during reset(), setDataSource() or
     * prepare(), so stop() and pause() are not blocked by decoding. After each blocking step it
     * checks that mediaPlayer is still the captured player and that isRunning is set. For example,
     * stop() during prepare() nulls mediaPlayer and clears isRunning, so the third check returns
     * without start(). If the released player makes prepare() throw, the catch stays silent
     * because isRunning is false.
     */
    private void internalPlay(File audioFile, String utteranceId) {
        // A missing file is only logged; the listener gets no error or finish event.
        if (audioFile == null || !audioFile.exists()) {
            TtsLog.errorTagged("internalPlay: audioFile not exists", "SynthesisSpeaker");
            return;
        }
        MediaPlayer currentMediaPlayer;
        synchronized (this) { // ⚠️ 首次加锁：用于创建或复用 mediaPlayer
            TtsLog.debugTagged("internalPlay: start utteranceId=" + utteranceId, "SynthesisSpeaker");

            // Listeners are attached only when the player is created; later plays reuse the same
            // player and listeners.
            if (mediaPlayer == null) {
                TtsLog.debugTagged("internalPlay: create MediaPlayer start", "SynthesisSpeaker");
                mediaPlayer = createMediaPlayer();
                mediaPlayer.setOnCompletionListener(completionListener);
                mediaPlayer.setOnErrorListener(this::onPlayerError);
                TtsLog.debugTagged("internalPlay: create MediaPlayer end", "SynthesisSpeaker");
            }
            // Recorded as IDLE ahead of reset(), which puts the player back in the idle state that
            // setDataSource needs.
            updateMediaState(PlayState.IDLE, "internalPlay: before reset");
            currentMediaPlayer = mediaPlayer;
        } // ⚠️ 第一次 synchronized 到此为止（mediaPlayer 获取或创建完成）
        if (currentMediaPlayer == null) {
            TtsLog.errorTagged("internalPlay: mp is null", "SynthesisSpeaker");
            return;
        }
        try {
            TtsLog.debugTagged("internalPlay: reset start", "SynthesisSpeaker");
            long resetStart = System.currentTimeMillis();
            // Without reset() the reused player would still hold the previous data source, and
            // setDataSource would fail in that state.
            currentMediaPlayer.reset();
            long resetEnd = System.currentTimeMillis();
            TtsLog.debugTagged("internalPlay: reset end diff=" + elapsedMillis(resetEnd, resetStart), "SynthesisSpeaker");

            currentPlayPath = audioFile.getAbsolutePath();
            TtsLog.debugTagged("internalPlay: setDataSource start filePath=" + currentPlayPath, "SynthesisSpeaker");
            currentMediaPlayer.setDataSource(currentPlayPath);
            long setDebugEnd = System.currentTimeMillis();
            TtsLog.debugTagged("internalPlay: setDataSource end diff=" + elapsedMillis(setDebugEnd, resetEnd), "SynthesisSpeaker");

            synchronized (this) { // ⚠️ 第二次加锁，确认 MP 状态未变
                // SynthesizeState.isRunning is cleared by internalReset; either condition means a
                // stop happened after the first lock was released.
                if (mediaPlayer != currentMediaPlayer || !SynthesizeState.isRunning) {
                    TtsLog.debugTagged("internalPlay: after setDataSource. Play cancelled or MP replaced. isRunning="
                            + SynthesizeState.isRunning, "SynthesisSpeaker");
                    return;
                }
                updateMediaState(PlayState.INITIALIZED, "internalPlay: setDataSource done");
            } // ⚠️ 第二次 synchronized 到此为止（MediaPlayer 准备完成，但未 prepare）

            // 同步阻塞到音频解码完成
            TtsLog.debugTagged("internalPlay: prepare start", "SynthesisSpeaker");
            // Blocks only the executor thread; other utterances submitted meanwhile wait behind
            // this one.
            currentMediaPlayer.prepare();
            long prepareEnd = System.currentTimeMillis();
            TtsLog.debugTagged("internalPlay: prepare end diff=" + elapsedMillis(prepareEnd, setDebugEnd), "SynthesisSpeaker");

            synchronized (this) { // ⚠️ 第三次加锁，准备播放
                // The null check covers internalReset having released the player while prepare()
                // ran.
                if (mediaPlayer == null || currentMediaPlayer != mediaPlayer || !SynthesizeState.isRunning) {
                    TtsLog.debugTagged("internalPlay: Play cancelled or MP replaced. isRunning=" + SynthesizeState.isRunning,
                            "SynthesisSpeaker");
                    return;
                }
                if (paused) { // 当前是否为暂停逻辑
                    TtsLog.debugTagged("internalPlay: Prepared done, but user already paused. Stay at PAUSED state.",
                            "SynthesisSpeaker");
                    // The state becomes PAUSED although start() was never called, and pause() only
                    // calls MediaPlayer.pause() from STARTED.
                    updateMediaState(PlayState.PAUSED, "internalPlay check isPaused");
                    return;
                }
                // 当前完成 PREPARED 到 START 状态的流转
                updateMediaState(PlayState.PREPARED, "internalPlay 222");
                currentMediaPlayer.start();
                updateMediaState(PlayState.STARTED, "internalPlay 444");
                paused = false;
                // Speed is applied right after start(); a configured speed of exactly 1 is
                // skipped.
                applyPlaybackParams(currentMediaPlayer);
                TtsLog.debugTagged("internalPlay: play start audioFile=" + audioFile.getAbsolutePath()
                        + ", duration=" + mediaPlayer.getDuration() + ", fileSize=" + audioFile.length(), "SynthesisSpeaker");

                // The start event carries the utterance id to onSpeakStart.
                Message startMsg = Message.obtain();
                startMsg.what = 0;
                startMsg.obj = utteranceId;
                handler.sendMessage(startMsg);

                // 根据utteranceId，检测播放进度条的开始位置
                try {
                    // Sets currentTimestamp and sends the first progress event; its exceptions are
                    // only logged, so the progress timer below still starts.
                    speakChange(utteranceId);
                } catch (Exception e) {
                    TtsLog.errorTagged("internalPlay: e=" + e.getMessage(), "SynthesisSpeaker");
                }
                // Does nothing if a progress timer already exists, so back-to-back plays keep the
                // running timer.
                startProgressTask();
            } // ⚠️ 第三次加锁结束
        } catch (Exception e) { // 正常播放不会进入
            // Reports -2202 only while still running, so a stop that interrupts playback is not
            // surfaced as an error; sendError also resets all state.
            String error = e.getMessage() + "\n" + Log.getStackTraceString(e);
            TtsLog.errorTagged("internalPlay Exception: " + error, "SynthesisSpeaker");
            if (SynthesizeState.isRunning) {
                sendError(-2202, "播放异常: errorMsg=" + error);
            }
        }
    }

    // 正常播放过程中不会进入此方法，MediaPlayer.OnError发生
    private boolean onPlayerError(MediaPlayer mp, int what, int extra) {
        synchronized (this) { // ✅ 第五次加锁，MediaPlayer 出错
            if (mediaPlayer != null && mp == mediaPlayer && SynthesizeState.isRunning) {
                TtsLog.errorTagged("MediaPlayer onError: what=" + what + ", extra=" + extra, "SynthesisSpeaker");
                updateMediaState(PlayState.ERROR, "internalPlay 333");
                sendError(-2202, "MediaPlayer error: " + what);
            } else {
                TtsLog.debugTagged("Ignore stale MediaPlayer error.", "SynthesisSpeaker");
            }
        } // ✅ 第五次加锁结束
        return true;
    }

    /**
     * Only the current player, and only while running, produces the finish event. The progress
     * timer keeps running, but updateProgress returns early because the state is now COMPLETED.
     */
    private final MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            synchronized (SynthesisSpeaker.this) { // ✅ 第四次加锁，播放完成回调
                if (mediaPlayer != null && mp == mediaPlayer && SynthesizeState.isRunning) {
                    TtsLog.debugTagged("internalPlay: onCompletion currentPlayPath=" + currentPlayPath, "SynthesisSpeaker");
                    updateMediaState(PlayState.COMPLETED, "onCompletion");
                    DebugLog.info("SynthesisSpeaker", "SynthesisSpeaker", "onCompletion  begin ");
                    handler.sendEmptyMessage(3); // 播放结束
                }
            } // ✅ 第四次加锁结束
        }
    };

    /**
     * Records and logs the state only; it never calls into the player.
     */
    private void updateMediaState(PlayState newState, String invokeFunction) {
        TtsLog.debugTagged("updateMediaState: newState=" + newState + ", invokeFunction=" + invokeFunction, "SynthesisSpeaker");
        playState = newState;
    }

    /**
     * 清除当前的播放对象，以及播放进度条的定时任务
     *
     */
    private synchronized void internalReset() {
        TtsLog.debugTagged("internalReset start", "SynthesisSpeaker");
        stopTimeoutTask();
        stopQueryTask();
        stopProgressTask();
        paused = false;
        pendingPlay = false;
        // Clearing this before release makes in-flight internalPlay calls and player callbacks
        // drop out at their next check.
        SynthesizeState.isRunning = false;
        currentTimestamp = null;
        progressValue = 0;
        counter = 0;
        timestampCache.evictAll();
        if (mediaPlayer != null) {
            try {
                mediaPlayer.release();
            } catch (Exception e) {
                TtsLog.errorTagged("internalReset release error: " + e.getMessage(), "SynthesisSpeaker");
            } finally {
                mediaPlayer = null;
                updateMediaState(PlayState.IDLE, "internalReset");
            }
        }
        TtsLog.debugTagged("internalReset end", "SynthesisSpeaker");
    }

    /**
     * Speed is compared with exactly 1. An IllegalArgumentException from setPlaybackParams becomes
     * error -2000, and sendError then resets and releases the player. Other exceptions are only
     * logged.
     */
    private void applyPlaybackParams(MediaPlayer mediaPlayer) {
        TtsLog.infoTagged("setPlaybackParams", "SynthesisSpeaker");
        PlaybackParams playbackParams = ChunkConfig.getInstance().getPlaybackParams();
        if (playbackParams.getSpeed() == 1) {
            TtsLog.infoTagged("setPlaybackParams: current speed is 1x, no need to set", "SynthesisSpeaker");
            return;
        }
        TtsLog.infoTagged("setPlaybackParams: setPlaybackParams start", "SynthesisSpeaker");
        try {
            mediaPlayer.setPlaybackParams(playbackParams);
        } catch (IllegalArgumentException e) {
            TtsLog.errorTagged("setPlaybackParams: IllegalArgumentException e=" + e.getMessage(), "SynthesisSpeaker");
            DebugLog.error("SynthesisSpeaker", "SynthesisSpeaker", "部分手机倍速设置错误异常" + e.toString());
            sendError(-2000, "部分手机倍速设置错误异常");
        } catch (Exception e) {
            TtsLog.infoTagged("setPlaybackParams: Exception e=" + e.getMessage(), "SynthesisSpeaker");
            DebugLog.error("SynthesisSpeaker", "SynthesisSpeaker", "部分手机倍速设置错误异常 Exception=" + e.toString());
        }
        // Reads the speed back from the player, so the log shows what was actually applied.
        TtsLog.infoTagged("setPlaybackParams: setPlaybackParams end speed=" + mediaPlayer.getPlaybackParams().getSpeed(), "SynthesisSpeaker");
    }

    /**
     * 定时任务等待播放文件的生成
     */
    private void startQueryTask(String utteranceId) {
        final File audioFile = TtsDataManager.getInstance().getAudioFile(utteranceId);
        // 确保只有一个查询任务在运行
        stopQueryTask();
        queryTimer = new Timer();
        queryTask = new TimerTask() {
            @Override
            public void run() {
                boolean shouldPlay = false;
                // Check-and-clear under the lock so a tick cannot race a new speak() or stop();
                // both of those clear pendingPlay, and the tick then does nothing.
                synchronized (SynthesisSpeaker.this) { // ✅ 第六次加锁，检查文件是否就绪 + 修改 pendingPlay 标志位
                    if (isCached(utteranceId) && pendingPlay) {
                        shouldPlay = true;
                        // 【关键】立即在锁内设置 false，防止下次定时器重复触发
                        pendingPlay = false;
                        stopTimeoutTask();
                        // Cancelling from inside run() lets the current run finish but prevents
                        // any further ticks.
                        stopQueryTask();
                    }
                } // ✅ 第六次加锁结束
                if (shouldPlay) {
                    TtsLog.info("startQueryTask: find matched audioFile utteranceId=" + utteranceId + ", then start to play");
                    // Buffering end is queued before the play is submitted, so the listener sees
                    // it before onSpeakStart.
                    handler.sendEmptyMessage(11);
                    executor.execute(() -> playAudio(audioFile, utteranceId));
                } else {
                    TtsLog.info("startQueryTask: querying matched audio file. utteranceId=" + utteranceId);
                }
            }

            private void playAudio(File audioFile, String utteranceId) {
                internalPlay(audioFile, utteranceId);
            }
        };
        // A delay of 0 means the first check happens at once on the timer thread.
        queryTimer.schedule(queryTask, 0, 500);
    }

    /**
     * 开启一个超时定时器，超时后按网络请求超时报错
     */
    private void startTimeoutTask(long delay) {
        DebugLog.info("SynthesisSpeaker", "SynthesisSpeaker", "startTimeoutTask delay=" + delay);
        stopTimeoutTask();
        TtsLog.error("开始超时计时");
        // 开启新的超时定时器，超时后停止查包任务
        timeoutTimer = new Timer();
        timeoutTask = new TimerTask() {
            @Override
            public void run() {
                TtsFileUtils.writeSysLog("合成超时,网络请求超时");
                TtsLog.error("SynthesisSpeaker 合成超时");
                DebugLog.error("startTimeoutTask", "startTimeoutTask", "2106 合成超时,网络请求超时 " + delay);
                stopQueryTask();
                sendError(-2106, "网络请求超时");
            }
        };
        timeoutTimer.schedule(timeoutTask, delay);
    }

    /**
     * 等待播放文件的生成
     */
    private void waitForAudio(String utteranceId) {
        // Buffering start is queued first. pendingPlay is set before the query task exists, so its
        // immediate first tick already sees it, and the 30 s default timeout bounds the wait.
        handler.sendEmptyMessage(10);
        pendingPlay = true;
        startDefaultTimeout();
        startQueryTask(utteranceId);
    }

    /**
     * 停止文件查询定时任务
     */
    private void stopQueryTask() {
        // Not synchronized itself; all callers hold the lock except the timeout task. Fields are
        // read into locals before use, and both cancels are idempotent.
        DebugLog.info("SynthesisSpeaker", "SynthesisSpeaker", "stopQueryTask");
        TimerTask task = queryTask;
        if (task != null) {
            task.cancel();
            queryTask = null;
        }
        Timer timer = queryTimer;
        if (timer != null) {
            timer.cancel();
            queryTimer = null;
        }
    }

    /**
     * Only logs; the player is created lazily by internalPlay.
     */
    @Override
    public void init(Context context) {
        TtsLog.debugTagged("init", "SynthesisSpeaker");
    }

    @Override
    public void release() {
    }

    /**
     * 设置播放进度条
     */
    private void updateProgress() {
        if (!isPlaying()) {
            return;
        }
        int ms = getPlayPosition();
        if (ms == -1) {
            DebugLog.error("SynthesisSpeaker", "SynthesisSpeaker", "ms == -1");
            TtsLog.verboseTagged("updateProgress -> ms return ", "播放 进度变化");
            return;
        }
        if (ms < progressValue) {
            progressValue += ChunkConfig.getInstance().getProgressInterval();
            int threshold = currentTimestamp.getText().length() * 200;
            if (progressValue > threshold) {
                progressValue = threshold;
            }
        } else {
            progressValue = ms;
        }
        sendProcess(currentTimestamp);
    }

    /**
     * 发送播放进度
     */
    public void sendProcess(Timestamp timestamp) {
        if (ChunkConfig.getInstance().isLongTextMode()) {
            sendLongTextModeProcess(timestamp);
        } else {
            sendSpeakProcess(timestamp);
        }
    }

    /**
     * A null timestamp sends nothing; the percentage sent is fixed at 1.
     */
    private void sendSpeakProcess(Timestamp timestamp) {
        if (timestamp == null) {
            DebugLog.error("SynthesisSpeaker", "SynthesisSpeaker", "sendSpeakProcess time == null return");
            TtsLog.verbose("sendSpeakProcess time == null return");
            return;
        }
        TtsLog.verbose("sendSpeakProcess time.text -> " + timestamp.getText());
        Message msg = Message.obtain();
        msg.what = 8;
        msg.obj = timestamp;
        msg.getData().putFloat("progressPercentage", 1);
        handler.sendMessage(msg);
    }

    /**
     * Walks the children in order and adds the text length of each one up to and including the
     * child whose start/end range contains the playback position; a "SIL" child counts as 1.
     * timestamp.getLength() is added as an offset. Example: children "ab" (0–400), "SIL"
     * (400–500), "cd" (500–900), getLength 10, position 600: counter 2, 3, 5, length 2, end 15,
     * start 13. If no child matches, length stays 0 and nothing is sent.
     */
    public void sendLongTextModeProcess(Timestamp timestamp) {
        if (timestamp == null) {
            DebugLog.error("SynthesisSpeaker", "SynthesisSpeaker", "sendLongTextModeProcess time == null return");
            TtsLog.verbose("sendLongTextModeProcess time == null return");
            return;
        }
        // Reads the volatile once and requires STARTED, so a paused or completed player sends no
        // word range.
        MediaPlayer player = mediaPlayer;
        if (player == null || playState != PlayState.STARTED) {
            return;
        }
        try {
            int currentStartTime = player.getCurrentPosition();
            Timestamp[] children = timestamp.getChildren();
            int counter = 0;
            int length = 0;
            for (int i = 0; i < children.length; i++) {
                Timestamp t = children[i];
                String text = t.getText();
                if (TextUtils.equals("SIL", text)) {
                    counter += 1;
                } else {
                    counter += text.length();
                }
                int startTime = t.getStartTime();
                int endTime = t.getEndTime();
                if (currentStartTime >= startTime && currentStartTime <= endTime) {
                    if (TextUtils.equals("SIL", text)) {
                        length = 1;
                    } else {
                        length = text.length();
                    }
                    break;
                }
            }
            int end = counter + timestamp.getLength();
            int start = end - length;

            if (start < end) {
                Message msg = Message.obtain();
                msg.what = 9;
                msg.obj = timestamp;
                msg.getData().putInt("wordStart", start);
                msg.getData().putInt("wordEnd", end);
                handler.sendMessage(msg);
            }
        } catch (Exception e) {
            TtsLog.error("sendLongTextModeProcess: error=" + e.getMessage());
        }
    }

    /**
     * Package-private; called under the lock by internalPlay. If no timestamp is cached for the
     * id, currentTimestamp keeps its previous value and no progress is sent.
     */
    void speakChange(String utteranceId) {
        TtsLog.debugTagged("speakChange utteranceId=" + utteranceId, "SynthesisSpeaker");
        Timestamp timestamp = null;
        try {
            timestamp = timestampCache.get(utteranceId);
        } catch (Exception e) {
            TtsLog.errorTagged("speakChange error: utteranceId=" + utteranceId + ", e=" + e.getMessage(), "SynthesisSpeaker");
        }
        if (timestamp != null) {
            TtsLog.debugTagged("speakChange: find timeStamp utteranceId=" + utteranceId + ", text=" + timestamp.getText(), "SynthesisSpeaker");
            currentTimestamp = timestamp;
            sendProcess(timestamp);
        } else {
            TtsLog.warnTagged("speakChange: timestamp not found for " + utteranceId, "SynthesisSpeaker");
        }
    }

    /**
     * 根据 MediaPlayer 的播放位置与时长，按当前时间戳文本长度换算播放进度值
     *
     * @return 换算后的进度值，如果无法获取则返回 -1
     */
    protected int getPlayPosition() {
        MediaPlayer player = mediaPlayer;
        boolean isPlaying = (playState == PlayState.STARTED || playState == PlayState.PAUSED || playState == PlayState.COMPLETED);
        if (player == null || !isPlaying) {
            return -1;
        }
        int ms = -1;
        try {
            int position = player.getCurrentPosition();
            int duration = player.getDuration();
            if (duration > 0 && currentTimestamp != null && currentTimestamp.getText() != null) {
                ms = (int) ((float) position / duration * currentTimestamp.getText().length() * 200);
            }
        } catch (Exception e) {
            TtsLog.errorTagged("getCurrentPosition error: " + e.getMessage(), "SynthesisSpeaker");
        }
        return ms;
    }

    /**
     * 开启播放进度条的定时任务
     */
    void startProgressTask() {
        if (progressTimer != null) {
            return;
        }
        // 需要在 stopProgressTask 中将 progressTimer 和 progressTask 置空
        progressTimer = new Timer();
        progressTask = new TimerTask() {  // 按照一定的延迟时间执行定时器任务
            @Override
            public void run() {
                updateProgress();
            }
        };
        long timeInterval = ChunkConfig.getInstance().getProgressInterval();
        // The first run is immediate and later runs come at a fixed rate with the configured
        // millisecond period; java.util.Timer throws IllegalArgumentException for a period that is
        // not positive.
        progressTimer.scheduleAtFixedRate(progressTask, 0, timeInterval);
    }

    /**
     * 按 timeoutSeconds 开启合成超时计时
     */
    public void startDefaultTimeout() {
        TtsFileUtils.writeSysLog("开始合成超时计时");
        startTimeoutTask((long) timeoutSeconds * 1000);
    }

    /**
     * stopTimeoutTask 取消超时定时器
     */
    @Override
    public void stopTimeoutTask() {
        DebugLog.info("SynthesisSpeaker", "SynthesisSpeaker", "stopTimeoutTask ");
        TimerTask task = timeoutTask;
        if (task != null) {
            task.cancel();
            timeoutTask = null;
        }
        Timer timer = timeoutTimer;
        if (timer != null) {
            timer.cancel();
            timeoutTimer = null;
        }
    }

    /**
     * Synchronized so it cannot interleave with startProgressTask under internalPlay's lock; it
     * nulls both fields so the next startProgressTask creates a fresh timer.
     */
    synchronized void stopProgressTask() {
        DebugLog.info("SynthesisSpeaker", "SynthesisSpeaker", "stopChangeProgressTask start");
        if (progressTask != null) {
            TtsLog.debugTagged("停止进度条变化任务", "播放 进度变化");
            progressTask.cancel();
            progressTask = null;
        }
        Timer timer = progressTimer;
        if (timer != null) {
            timer.cancel();
            progressTimer = null;
        }
        DebugLog.info("SynthesisSpeaker", "SynthesisSpeaker", "stopChangeProgressTask end");
    }

    @Override
    public synchronized void pause() {
        DebugLog.info("SynthesisSpeaker", "SynthesisSpeaker", "pauseSpeaking");
        paused = true;
        if (ChunkConfig.getInstance().isAuditLoggerEnabled()) {
            AuditLogger.getInstance(SynthesizeState.appContext).onPause();
        } else {
            if (mediaPlayer != null && playState == PlayState.STARTED) {
                try {
                    mediaPlayer.pause();
                    updateMediaState(PlayState.PAUSED, "pauseSpeaking");
                } catch (Exception e) {
                    TtsLog.error("pauseSpeaking error: " + e.getMessage());
                }
            }
        }
        handler.sendEmptyMessage(1);
    }


    /**
     * True only while the state is STARTED and the player itself reports playing, so completed,
     * paused and released players all give false.
     */
    public boolean isPlaying() {
        MediaPlayer player = mediaPlayer;
        if (player == null || playState != PlayState.STARTED) {
            return false;
        }
        boolean isPlaying = false;
        try {
            isPlaying = player.isPlaying();
        } catch (Exception e) {
            TtsLog.errorTagged("isPlaying e=" + e.getMessage(), "SynthesisSpeaker");
        }
        return isPlaying;
    }

    @Override
    public boolean setPlayRate(float playRate) {
        boolean result = false;
        if (isPlaying()) {
            try {
                mediaPlayer.setPlaybackParams(ChunkConfig.getInstance().getPlaybackParams());
                TtsLog.debugTagged("setPlayRate -> ", "播放 非流式播放器");
                TtsLog.infoTagged("setPlayRate PlaySpeed -> " + mediaPlayer.getPlaybackParams().getSpeed(), "播放 非流式播放器");
                result = true;
            } catch (IllegalArgumentException e) {
                TtsLog.errorTagged("setPlayRate: IllegalArgumentException e=" + e.getMessage(), "SynthesisSpeaker");
            } catch (Exception e) {
                TtsLog.errorTagged("setPlayRate: Exception e=" + e.getMessage(), "SynthesisSpeaker");
            }
        }
        return result;
    }

    /**
     * 发送错误信息
     */
    @Override
    public void sendError(int errorCode, String errorMsg) {
        DebugLog.error("SynthesisSpeaker", "SynthesisSpeaker", "sendErrorInfo code =" + errorCode + ",msg=" + errorMsg);
        ErrorBean errorData = new ErrorBean();
        errorData.setCode(errorCode);
        errorData.setMessage(errorMsg);
        TtsLog.info("SynthesisSpeaker 发送错误信息重置，code ->" + errorCode + errorMsg);
        Message msg = Message.obtain();
        msg.what = 6;
        msg.obj = errorData;
        handler.sendMessage(msg);
        internalReset();
    }

    @Override
    public void notifySynthesisError(SynthesisError errorMsg) {
        Message msg = Message.obtain();
        msg.what = 12;
        msg.obj = errorMsg;
        handler.sendMessage(msg);
    }

    @Override
    public void sendPacket(SynthesisPacket packet) {
        if (ChunkConfig.getInstance().isAuditLoggerEnabled()) {
            AuditLogger.getInstance(SynthesizeState.appContext).onPacket(packet.getId(), packet.getData());
        }
        Message msg = Message.obtain();
        msg.what = 7;
        msg.obj = packet;
        handler.sendMessage(msg);
    }

    @Override
    public void preload(Utterance utterance, SynthesisCallback callback) {
        boolean result = UtteranceQueue.getInstance().appendUtterance(utterance, false);
        String utteranceId = utterance.getUtteranceId();
        if (!result) {
            callback.onFailure(utteranceId);
        } else {
            callback.onSuccess(utteranceId);
        }
    }

    /** Audio-focus volume: negative multipliers are rejected, 0 mutes the player. */
    @Override
    public boolean setVolumeMultiplier(float volumeMultiplier) {
        // Applied to both channels. With no player it still returns true, and the value is not
        // stored, so it affects only the player that exists at call time.
        if (volumeMultiplier < 0) {
            return false;
        }
        MediaPlayer player = mediaPlayer;
        if (player != null) {
            try {
                player.setVolume(volumeMultiplier, volumeMultiplier);
            } catch (IllegalStateException e) {
                TtsLog.error("setVolumeMultiplier error: " + e.getMessage());
            }
        }
        return true;
    }

    @Override
    public void setListener(SpeakListener listener) {
        this.listener = listener;
    }
}
