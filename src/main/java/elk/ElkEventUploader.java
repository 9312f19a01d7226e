/*
 * Stores ELK event reports in a local database and uploads them in batches through ReportService,
 * running all storage and batch bookkeeping as tasks on one daemon worker thread. init must come
 * first: it saves the settings and posts startup recovery, while logEvent and flush are ignored
 * before it. Each stored event requests an upload, and flushNextBatch sends at most one batch at a
 * time. Sending is held back by a minimum pending count, a minimum gap between sends and a
 * persisted retry state. Report callbacks return to the worker, where onBatchResult deletes
 * confirmed rows or records a backoff, then tries again.
 */
package elk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.solviria.app.core.utils.MoshiProvider;
import com.solviria.mid.elk.CommonException;
import com.solviria.mid.elk.db.ElkDatabase;
import com.solviria.mid.elk.model.AnalyticsInitParams;
import com.solviria.mid.elk.model.EventCommonData;
import com.solviria.mid.elk.model.EventData;
import com.solviria.mid.elk.model.EventReport;
import com.solviria.mid.elk.model.EventReportDTO;
import com.solviria.mid.elk.model.EventReportJsonData;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import data.eventlog.ElkEventDao;
import data.eventlog.ElkEventEntity;
import data.eventlog.ElkRetryStateEntity;

import elk2.ReportService;

public class ElkEventUploader implements ElkEventSink {
    /**
     * Single daemon thread named ElkQueue, which runs every database access and every change to
     * the batch fields below, including scheduled checks and report callbacks.
     */
    private final ScheduledExecutorService worker;
    private final Handler mainHandler;
    private final Context appContext;
    private AnalyticsInitParams initParams;
    private ReportService uploader;
    private ElkDatabase database;
    private ElkEventDao dao;
    /**
     * Set by init on the caller's thread and checked by logEvent and flush on any thread.
     */
    private volatile boolean initialized;

    private ScheduledFuture<?> scheduledFlush;
    /**
     * Wall-clock time at which scheduledFlush will run; scheduleFlush compares new targets against
     * it.
     */
    private long nextFlushAtMs;
    /**
     * Holds a local row id, not a time: rows with ids at or below it skip the minimum-count gate.
     * It is raised by explicit flushes and startup recovery, and reset to 0 once the table
     * empties.
     */
    private long flushWindowStartMs;
    /**
     * The one batch awaiting a report callback, or null. Its row ids are protected from eviction
     * and from the expiry purge.
     */
    private EventBatch inFlightBatch;
    /**
     * Keeps the send loop running from one result to the next; it is cleared whenever nothing can
     * be sent now.
     */
    private boolean uploadPending;
    /**
     * Time of the latest send, used to space first attempts by eventReportDelay.
     */
    private long lastReportAtMs;

    public ElkEventUploader(Context context) {
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.worker = Executors.newSingleThreadScheduledExecutor(ElkEventUploader::newWorkerThread);
        this.appContext = context.getApplicationContext();
    }

    private static Thread newWorkerThread(Runnable runnable) {
        Thread thread = new Thread(runnable, "ElkQueue");
        thread.setDaemon(true);
        return thread;
    }

    // 容量超限时按最早顺序淘汰非在途记录，无可淘汰记录时当前事件不落库
    private void evictToFit(long payloadBytes, long[] ref, String payloadJson) {
        // Runs inside insertEvent's transaction. Expired rows go first, then the oldest rows not
        // in flight, until the payload fits the 10 MiB (10,485,760 byte) cap. For example, a total
        // of 10,485,000 plus a 1,000-byte payload gives 10,486,000, so rows are dropped and their
        // sizes subtracted until the sum is at most the cap.
        purgeExpired();
        long total = dao.getTotalBytes();
        while (total + payloadBytes > 10 * 1024 * 1024) {
            ElkEventEntity oldest = dao.findOldestUnprotected(inFlightIds());
            if (oldest == null) {
                ElkLog.alert("ElkAnalytics", "ELK 容量不足且无可淘汰记录，当前事件未落盘");
                return;
            }
            dao.deleteByIds(Collections.singletonList(oldest.getLocalId()));
            total -= oldest.getPayloadBytes();
            ElkLog.alert("ElkAnalytics", "ELK 容量淘汰: localId=" + oldest.getLocalId());
        }
        // The new row id returns through ref[0]. It stays 0 when nothing could be evicted, which
        // insertEvent reads as not stored.
        ref[0] = dao.insert(new ElkEventEntity(0L, payloadJson, System.currentTimeMillis(), payloadBytes));
    }


    // 成功时删除批次记录；失败时保留记录并更新重试状态
    private void onBatchResult(EventBatch batch, CommonException exception) {
        // Ignores a callback for a batch no longer in flight, such as a second callback for one
        // batch or one arriving after its result was already handled.
        if (inFlightBatch != batch) {
            ElkLog.alert("ElkAnalytics", "ELK 忽略重复或迟到回调: batchId=" + batch.payload.getId());
            return;
        }
        boolean success = exception == null;
        try {
            if (success) {
                // Row deletion and the retry reset commit together.
                database.runInTransaction(() -> deleteBatch(batch));
                ElkLog.debug("ElkAnalytics", "ELK 批次确认并删除: batchId=" + batch.payload.getId() + ", count=" + batch.ids.size());
            } else {
                ElkRetryStateEntity current = cooldownState();
                // attemptCount was already raised at send time, so attempt n waits 2000 << (n-1)
                // ms: 2, 4, 8, 16 and 32 s for attempts 1 to 5. A round marked cooling down waits
                // 30 minutes. The wait is measured from now and replaces the one written at send.
                long delay = current.isCoolingDown() ? 30 * 60 * 1000L : 2000L << (current.getAttemptCount() - 1);
                dao.updateRetryState(new ElkRetryStateEntity(
                        1,
                        current.getAttemptCount(),
                        System.currentTimeMillis() + delay,
                        current.isCoolingDown()));
                ElkLog.alert("ElkAnalytics", "ELK 批次失败，保留待发记录: batchId=" + batch.payload.getId() +
                        ", attempt=" + current.getAttemptCount() +
                        ", coolingDown=" + current.isCoolingDown() +
                        ", nextDelayMs=" + delay +
                        ", errorCode=" + exception.getError());
            }
        } catch (Exception e) {
            // A failed database write counts as a failed batch, so its rows stay and are sent
            // again later.
            success = false;
            ElkLog.error("ElkAnalytics", "ELK 回调写盘失败，批次未确认删除: batchId=" + batch.payload.getId(), e);
        } finally {
            // Cleared in every case, so a failed result write does not block later sends.
            inFlightBatch = null;
        }
        boolean finalSuccess = success;
        mainHandler.post(() -> afterBatchResult(finalSuccess, batch));
        // After an exhausted round fails, sending stops until an external trigger or recovery.
        // Otherwise flushNextBatch either sends the next batch or schedules the retry for
        // nextAllowedAtMs.
        if (!success && cooldownState().isCoolingDown()) {
            uploadPending = false;
            cancelScheduledFlush();
            ElkLog.debug("ElkAnalytics", "ELK 重试次数耗尽，冷却 30 分钟；下次进程启动可提前恢复");
            return;
        }
        flushNextBatch(false);
    }

    // 删除已确认的批次记录并重置重试状态
    private void deleteBatch(EventBatch batch) {
        dao.deleteByIds(batch.ids);
        // Replaces the retry state with a freshly constructed one, the same reset used when a
        // cooldown ends.
        dao.updateRetryState(new ElkRetryStateEntity());
    }

    private void afterBatchResult(boolean success, EventBatch batch) {
    }

    private void flushNextBatch(boolean min_count_bypassed) {
        // At most one batch is in flight. A request made meanwhile is served when its result
        // arrives, because onBatchResult calls back here.
        if (!uploadPending || inFlightBatch != null) return;
        ElkRetryStateEntity retryState = cooldownState();
        long currentTimeMillis = System.currentTimeMillis();
        // 耗尽冷却已到期且为外部触发时开启新一轮
        long remainingCooldownMs = retryState.getNextAllowedAtMs() - currentTimeMillis;
        // An exhausted round resumes only after its wait has passed and the caller passes true:
        // flush, recovery or a newly stored event. A scheduled tick passes false and stops here.
        if (retryState.isCoolingDown()) {
            if (remainingCooldownMs > 0L || !min_count_bypassed) {
                uploadPending = false;
                cancelScheduledFlush();
                ElkLog.debug("ElkAnalytics", "ELK 耗尽冷却，等待外部触发或下次启动: nextAllowedAtMs=" + retryState.getNextAllowedAtMs());
                return;
            }
            retryState = new ElkRetryStateEntity();
            dao.updateRetryState(retryState);
            ElkLog.debug("ElkAnalytics", "ELK 冷却已到期，外部触发开启新轮次");
        }
        purgeExpired();
        // Nothing left to send, so the count window and retry state are reset and the loop stops.
        if (dao.count() == 0) {
            flushWindowStartMs = 0L;
            uploadPending = false;
            cancelScheduledFlush();
            dao.updateRetryState(new ElkRetryStateEntity());
            return;
        }

        // Inside a backoff wait, a check is scheduled for when the wait ends instead of sending
        // now.
        if (!retryState.isCoolingDown() && retryState.getNextAllowedAtMs() > currentTimeMillis) {
            scheduleFlush(retryState.getNextAllowedAtMs() - currentTimeMillis);
            return;
        }

        EventBatch batch = nextBatch();
        // Null when no rows remain after nextBatch deletes unreadable or oversized ones.
        if (batch == null) {
            uploadPending = false;
            return;
        }
        // 新轮次首次发送前检查最小条数门槛与上报间隔
        if (retryState.getAttemptCount() == 0) {
            // Retries skip both gates. A first send waits while its oldest id is above the window
            // and fewer than uploadDataMinCount rows are stored. For example, with a minimum of
            // 10, window 40 and rows 41 to 43 it waits; after a flush raises the window to 43, it
            // goes out. A held batch schedules nothing and waits for the next trigger.
            int pendingCount = dao.count();
            if (batch.ids.get(0) > flushWindowStartMs && pendingCount < initParams.getUploadDataMinCount()) {
                uploadPending = false;
                cancelScheduledFlush();
                ElkLog.info("ElkAnalytics", "ELK 普通事件未达发送门槛，保留待发: pendingCount=" + pendingCount);
                return;
            }
            // Spaces first sends by eventReportDelay. For example, a 5000 ms delay with 1200 ms
            // elapsed schedules a check in 3800 ms.
            long elapsed = currentTimeMillis - lastReportAtMs;
            if (elapsed < initParams.getEventReportDelay()) {
                scheduleFlush(initParams.getEventReportDelay() - elapsed);
                return;
            }
        }
        // The attempt is persisted before the report call, so it counts even if no callback
        // arrives. Attempts 1 to 5 wait 2000 << attemptCount ms. The sixth marks the round cooling
        // down with an 1,800,000 ms (30 minute) wait.
        int nextAttempt = retryState.getAttemptCount() + 1;
        boolean restartIntervalMs = nextAttempt >= 6;
        long nextAt = currentTimeMillis + (restartIntervalMs ? 180000 * 10 : 2000L << retryState.getAttemptCount());
        dao.updateRetryState(new ElkRetryStateEntity(1, nextAttempt, nextAt, restartIntervalMs));
        cancelScheduledFlush();
        // From here on, the batch's ids are shielded from eviction and purge.
        inFlightBatch = batch;
        lastReportAtMs = System.currentTimeMillis();
        ElkLog.debug("ElkAnalytics", "ELK 发送批次: environment=" + initParams.getEnvironment().getValue() +
                ", batchId=" + batch.payload.getId() + ", localIds=" + batch.ids +
                ", count=" + batch.ids.size() + ", attempt=" + nextAttempt);
        try {
            // Both callbacks are posted to the worker, so the result is handled in order with
            // other queued tasks.
            uploader.report(batch.payload, new ReportService.ReportCallback() {
                @Override
                public void onSuccess() {
                    postToWorker("成功确认", () -> onBatchResult(batch, null));
                }

                @Override
                public void onFailure(CommonException e) {
                    postToWorker("失败收口", () -> onBatchResult(batch, e));
                }
            });
        } catch (Exception e) {
            // A synchronous throw from report is handled like a failure callback.
            postToWorker("同步发送异常", () -> reportFailure(batch, e));
        }
    }

    private void reportFailure(EventBatch batch, Exception e) {
        onBatchResult(batch, new CommonException(e));
    }

    private void tryUpload(boolean min_count_bypassed) {
        // For example, if getMaxLocalId returns 57, rows up to id 57 are no longer held by the
        // count gate.
        if (min_count_bypassed) {
            // 此前已入库的记录不再受最小条数门槛限制
            flushWindowStartMs = Math.max(flushWindowStartMs, dao.getMaxLocalId());
        }
        uploadPending = true;
        flushNextBatch(min_count_bypassed);
    }

    private void scheduleFlush(long delayMs) {
        long targetAtMs = System.currentTimeMillis() + delayMs;
        // A pending check due no later than the new target is kept. For example, one due at T+3000
        // absorbs a request for T+5000, while a request for T+1000 replaces it.
        if (scheduledFlush != null && !scheduledFlush.isDone() && nextFlushAtMs <= targetAtMs) {
            return;
        }
        cancelScheduledFlush();
        nextFlushAtMs = targetAtMs;
        // The check runs on the worker itself, so its tick needs no further posting.
        scheduledFlush = worker.schedule(this::onScheduledFlush, delayMs, TimeUnit.MILLISECONDS);
        ElkLog.info("ElkAnalytics", "ELK 安排发送检查: delayMs=" + delayMs + ", nextAllowedAtMs=" + targetAtMs);
    }

    private void onScheduledFlush() {
        // Cleared first, so the tick can schedule a new check.
        scheduledFlush = null;
        runGuarded("定时补发", this::scheduledFlushTick);
    }

    private void scheduledFlushTick() {
        tryUpload(false);
    }

    private void cancelScheduledFlush() {
        // cancel(false) lets a check that has already started run to the end.
        if (scheduledFlush != null) scheduledFlush.cancel(false);
        scheduledFlush = null;
    }

    private ElkRetryStateEntity cooldownState() {
        ElkRetryStateEntity current = dao.getRetryState();
        // With no stored row, a freshly constructed state is used.
        return current == null ? new ElkRetryStateEntity() : current;
    }

    private void purgeExpired() {
        // Deletes rows older than 7 days (604,800,000 ms), except those in flight.
        int count = dao.deleteOlderThan(System.currentTimeMillis() - 7L * 24 * 60 * 60 * 1000, inFlightIds());
        if (count > 0) ElkLog.alert("ElkAnalytics", "ELK 清理过期事件: count=" + count);
    }

    private List<Long> inFlightIds() {
        return inFlightBatch == null ? Collections.emptyList() : inFlightBatch.ids;
    }

    /**
     * Joins the oldest rows into one JSON array, reading 100 per query and capping the array at
     * 262,144 bytes including brackets and commas. Rows that fail to parse as a JSON object, or
     * exceed the cap alone, are deleted; if a whole read is deleted, it reads again. It returns
     * null only when no rows remain. For example, rows of 150,000 and 120,000 bytes give 2 +
     * 150,000 = 150,002, then 270,003, so the batch holds one row.
     */
    private EventBatch nextBatch() {
        List<Long> ids = new ArrayList<>();
        StringBuilder json = new StringBuilder("[");
        long originBytes = 2;
        while (ids.isEmpty()) {
            List<ElkEventEntity> events = dao.getOldestEvents(100);
            if (events.isEmpty()) return null;
            for (ElkEventEntity event : events) {
                long bytes = event.getPayloadJson().getBytes(java.nio.charset.StandardCharsets.UTF_8).length;
                try {
                    Map<?, ?> value = MoshiProvider.INSTANCE.getMoshi().adapter(Map.class).fromJson(event.getPayloadJson());
                    if (value == null) throw new IllegalArgumentException("not an event object");
                    if (bytes + 2 > 256 * 1024) throw new IllegalArgumentException("oversized");
                } catch (Exception e) {
                    dao.deleteByIds(Collections.singletonList(event.getLocalId()));
                    ElkLog.alert("ElkAnalytics", "ELK 删除损坏或超大记录: localId=" + event.getLocalId());
                    continue;
                }
                long nextBytes = originBytes + bytes + (ids.isEmpty() ? 0 : 1);
                // Only reached once a row has been taken, since every row that survives the checks
                // fits alone.
                if (nextBytes > 256 * 1024) break;
                if (!ids.isEmpty()) {
                    json.append(',');
                }
                json.append(event.getPayloadJson());
                ids.add(event.getLocalId());
                originBytes = nextBytes;
            }
        }
        return new EventBatch(ids, json.append(']').toString());
    }

    private void runSafely(String name, Runnable action) {
        runGuarded(name, action);
    }

    private void postToWorker(String name, Runnable action) {
        // Each task runs through runGuarded, so a throwing task is logged and the worker keeps
        // running.
        worker.execute(() -> runSafely(name, action));
    }

    private boolean checkInitialized(String action) {
        if (initialized) return true;
        ElkLog.alert("ElkAnalytics", "ELK 尚未初始化: operation=" + action);
        return false;
    }

    private boolean insertEvent(String payloadJson) {
        long payloadBytes = payloadJson.getBytes(java.nio.charset.StandardCharsets.UTF_8).length;
        // Refuses a payload that cannot fit even a one-row batch, which needs the payload plus 2
        // bracket bytes.
        if (payloadBytes + 2 > 256 * 1024) {
            ElkLog.alert("ElkAnalytics", "ELK 单条事件超过组批上限，拒绝入库: payloadBytes=" + payloadBytes);
            return false;
        }
        // The array lets the transaction lambda hand back the new row id.
        long[] ref = {0L};
        database.runInTransaction(() -> evictToFit(payloadBytes, ref, payloadJson));
        if (ref[0] > 0) ElkLog.info("ElkAnalytics", "ELK 事件入库已提交: localId=" + ref[0] + ", payloadBytes=" + payloadBytes);
        return ref[0] > 0;
    }

    private void requestUpload(boolean min_count_bypassed) {
        // A stored event leaves the window unchanged but still passes true, so it can end an
        // expired exhaustion cooldown.
        if (min_count_bypassed) tryUpload(true);
        else {
            uploadPending = true;
            flushNextBatch(true);
        }
    }

    private EventReportDTO toDto(EventReport payload) {
        EventCommonData common = payload.getCommon();
        EventData event = payload.getEvent();
        return new EventReportDTO(common.getLogTime(), common.getUserAgent(), common.getDevice(), common.getOs(), common.getUserId(), common.getDeviceId(), common.getUserType(), common.getLang(), event.getEventType(), event.getEventValue(), event.getNetInfo());
    }

    private void storeEvent(EventReport payload) {
        String json = MoshiProvider.INSTANCE.toJson(toDto(payload), EventReportDTO.class, "");
        if (json == null || json.isEmpty()) {
            ElkLog.warn("ElkAnalytics", "ELK 序列化失败，当前事件未落盘，其他待发记录保留");
            return;
        }
        // A failed insert triggers no upload request.
        if (insertEvent(json)) requestUpload(false);
    }

    private void flushNow() {
        tryUpload(true);
    }

    private void recover() {
        ElkRetryStateEntity resumeState = cooldownState();
        ElkLog.debug("ElkAnalytics", "ELK 启动恢复: environment=" + initParams.getEnvironment().getValue() +
                ", pendingCount=" + dao.count() + ", attempt=" + resumeState.getAttemptCount() +
                ", coolingDown=" + resumeState.isCoolingDown() +
                ", nextAllowedAtMs=" + resumeState.getNextAllowedAtMs());
        // 启动时解除耗尽冷却
        if (resumeState.isCoolingDown()) {
            dao.updateRetryState(new ElkRetryStateEntity());
            ElkLog.debug("ElkAnalytics", "ELK 启动解除耗尽冷却，立即恢复待发记录");
        }
        // The bypass raises the window to the newest stored id, so rows left from earlier runs are
        // sent regardless of the minimum count.
        tryUpload(true);
    }

    @Override
    public void logEvent(EventReport report) {
        // A null report is dropped; before init the call only logs.
        if (report == null || !checkInitialized("logEvent")) return;
        postToWorker("事件入库", () -> storeEvent(report));
    }

    @Override
    public void flush() {
        if (checkInitialized("flush")) postToWorker("flush", this::flushNow);
    }

    /**
     * Synchronized, so only the first call initializes and later ones just log. It throws on null
     * arguments, a minimum count of 0 or less, or a negative report delay.
     */
    public synchronized void init(AnalyticsInitParams params, ReportService uploader) {
        if (initialized) {
            ElkLog.alert("ElkAnalytics", "ELK 已初始化，忽略重复调用");
            return;
        }
        if (params == null || uploader == null) throw new NullPointerException("ELK init arguments are null");
        if (params.getUploadDataMinCount() <= 0 || params.getEventReportDelay() < 0) {
            throw new IllegalArgumentException("Invalid ELK upload configuration");
        }
        this.initParams = params;
        this.uploader = uploader;
        ElkLog.setHandler(params.getLogHandler());
        initialized = true;
        postToWorker("启动恢复", this::recover);
    }

    private void runGuarded(String name, Runnable action) {
        try {
            // The database opens on the first guarded task using the environment from initParams,
            // so no task may run before init.
            if (database == null) {
                database = ElkDatabase.getInstance(appContext, initParams.getEnvironment());
                dao = database.elkEventDao();
            }
            action.run();
        } catch (Exception e) {
            // Exceptions are logged and not rethrown, and stored rows are left as they are.
            ElkLog.error("ElkAnalytics", "ELK 操作失败，已落盘记录保留: operation=" + name, e);
        }
    }

    /**
     * Row ids in send order, plus the same rows joined as one JSON array payload.
     */
    private static final class EventBatch {
        final List<Long> ids;
        final EventReportJsonData payload;

        EventBatch(List<Long> ids, String json) {
            this.ids = ids;
            this.payload = new EventReportJsonData(json);
        }
    }
}
