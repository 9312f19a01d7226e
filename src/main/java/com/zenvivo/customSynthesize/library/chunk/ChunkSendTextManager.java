/*
 * Collects text units from callers into a pending list and asks the ChunkAssembler to package them
 * into ChunkTask objects. Each package is registered with ChunkAudioCache and put on a blocking
 * deque, which a consumer drains through takeChunk. Alongside the queue the class keeps a
 * de-duplicated unit order list for neighbour lookups, a cache of whole TextSource batches keyed
 * by batch id, a reverse map from unit id to batch id, and the package currently being processed.
 * Retries rebuild a package from the cached batch and the progress that ChunkAudioCache reports.
 * After endInput, each completed package lets more of the remaining units be forced into the
 * queue.
 */
package com.zenvivo.customSynthesize.library.chunk;

import android.text.TextUtils;

import com.zenvivo.customSynthesize.library.bean.VoiceBean;
import com.zenvivo.customSynthesize.library.config.ChunkConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

/**
 * 分片队列管理（ChunkSendTextManager）
 *
 * 接收发送层追加的文本单元，经 ChunkAssembler 组装成包放入待取队列，供合成层取用；
 * 同时负责包的重试与重建、整批文本的缓存、单元到批次的映射以及单元顺序表的维护。
 */
public class ChunkSendTextManager {

    /**
     * The JVM initialises the holder class only on the first getInstance call, so the single
     * instance is created lazily and built exactly once.
     */
    private static class SingletonHolder {
        private static final ChunkSendTextManager instance = new ChunkSendTextManager();
    }

    public static ChunkSendTextManager getInstance() {
        return SingletonHolder.instance;
    }

    /**
     * All build paths share this assembler: they pass it the live pendingUnits list and then
     * remove the units that the returned package contains.
     */
    private final ChunkAssembler chunkBuilder = new ChunkAssembler();

    // 待封装的零件筐（来自 appendUnit）
    private final List<ChunkInput> pendingUnits = new LinkedList<>();

    // 单元顺序表
    private final List<String> unitOrder = new ArrayList<>();

    // 已封装待邮差取走的包队
    private final BlockingDeque<ChunkTask> queuedChunks = new LinkedBlockingDeque<>();

    // 输入已终止
    private boolean inputEnded;

    // 记录用户终止输入时对应的VoiceBean，便于尾部快速释放
    private VoiceBean inputBean;

    // 分解时的缓存句子，key=batchId
    private final Map<String, TextSource> batches = new HashMap<>();
    // key=unitId，记录单元所属句子ID
    private final Map<String, String> unitToBatch = new HashMap<>();

    // 已取出、正在处理的包
    private volatile ChunkTask processingChunk;

    // 重试时用于重建请求的工厂（可为空）
    private volatile ChunkRequestFactory chunkProvider;

    /**
             WHY：batch 存放需要快速查找单元对应句子ID，需维护 batch 与 unit 的双向映射。
       WHAT：替换指定 batchId 的句子缓存并同步维护映射。
     */
    private void replaceBatch(String batchId, TextSource batch) {
        // put returns the batch stored earlier under this id. Its unit ids are removed from
        // unitToBatch first, so units that are missing from the new batch no longer resolve to
        // this batch id.
        TextSource old = batches.put(batchId, batch);
        if (old != null) {
            for (ChunkInput u : old.getUnits()) {
                if (u != null && !TextUtils.isEmpty(u.getText())) {
                    unitToBatch.remove(u.getText());
                }
            }
        }
        // With a null batch the old mappings are already cleared and the id now maps to null in
        // batches, so there is nothing to index.
        if (batch == null) {
            return;
        }
        // Units with an empty id are not indexed. A unit id that appears in two batches resolves
        // to whichever batch was cached last.
        for (ChunkInput u : batch.getUnits()) {
            if (u != null && !TextUtils.isEmpty(u.getText())) {
                unitToBatch.put(u.getText(), batchId);
            }
        }
    }

    /** 将单元 id 记入顺序表，已存在则跳过。 */
    private void addUnitOrder(String unitId, boolean atHead) {
        // contains is a linear scan, so each insertion costs time proportional to the list size.
        // An id already present keeps its first position even when atHead is true.
        if (unitOrder.contains(unitId)) {
            return;
        }
        if (atHead) {
            unitOrder.add(0, unitId);
        } else {
            unitOrder.add(unitId);
        }
    }

    /**
     * 从待封装单元中移除该包已包含的单元
     */
    private void removePendingUnitsOf(ChunkTask chunk) {
        // Collects the segment ids of the package. A pending unit is dropped when its getText()
        // value, which this class treats as the unit id, matches one of them.
        List<String> idList = new ArrayList<>();
        for (ChunkTextUnit unit : chunk.getSegments()) {
            idList.add(unit.getId());
        }
        // The iterator's remove is used so the linked list can be pruned during the walk without a
        // ConcurrentModificationException.
        Iterator<ChunkInput> it = pendingUnits.iterator();
        while (it.hasNext()) {
            if (idList.contains(it.next().getText())) {
                it.remove();
            }
        }
    }

    /**
     * 清空全部状态
     */
    public synchronized void reset() {
        // Sizes are logged before anything is cleared, so the log records what was discarded.
        ChunkEventLogger.logWarnEvent("QUEUE_RESET",
                "pendingUnits=" + pendingUnits.size()
                        + ", queuedChunks=" + queuedChunks.size()
                        + ", processing=" + (processingChunk == null ? "-" : processingChunk.getTaskId()));
        pendingUnits.clear();
        queuedChunks.clear();
        unitOrder.clear();
        processingChunk = null;
        // Clearing inputEnded stops drainTailChunks from forcing tail packages until endInput is
        // called again.
        inputEnded = false;
        inputBean = null;
        batches.clear();
        unitToBatch.clear();
    }

    /** 重试 ：为每一次处理增加计数，并决定是否进行再次发送。 */
    public boolean retryChunk(ChunkTask chunk, RetryGuard guard) {
        // Returns true when the retry was handled: requeued, skipped, or stopped by the guard.
        // Returns false only for a null package, an exhausted retry budget, or an interrupted
        // wait.
        if (chunk == null) {
            return false;
        }

        // 判断是否可以继续重试
        if (!canContinueRetry(guard, chunk, "beforeRetry")) {
            return true;
        }

        // The count is raised before the limit check. With a maximum of 3, calls that raise the
        // count to 1, 2 and 3 rebuild the package, and the call that raises it to 4 marks it
        // FAILED.
        chunk.incrementProcessedCount();
        ChunkConfig cfg = ChunkConfig.getInstance();
        if (chunk.getProcessedCount() > cfg.getMaxRetryCount()) {
            chunk.setState(ChunkState.FAILED);
            ChunkEventLogger.logErrorEvent("QUEUE_RETRY_GIVE_UP",
                    "chunkId=" + chunk.getTaskId()
                            + ", retry=" + chunk.getProcessedCount()
                            + ", lastError=" + chunk.getCurrentPacketId());
            return false;
        }

        // 计算本次重试的等待时间
        long delay = cfg.getRetryDelayMs(chunk.getProcessedCount());
        ChunkEventLogger.logDebugEvent("QUEUE_RETRY_WAIT",
                "chunkId=" + chunk.getTaskId()
                        + ", retry=" + chunk.getProcessedCount() + "/" + cfg.getMaxRetryCount()
                        + ", delayMs=" + delay
                        + ", lastError=" + chunk.getCurrentPacketId());
        // The wait is cut into slices of at most 100 ms, with the guard checked before each one. A
        // 250 ms delay sleeps 100, 100 and 50 ms, and a refusal is noticed within about 100 ms.
        while (delay > 0L) {
            if (!canContinueRetry(guard, chunk, "duringDelay")) {
                return true;
            }

            long slice = Math.min(delay, 100L);
            try {
                Thread.sleep(slice);
                delay -= slice;
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the calling thread still sees the interruption
                // after this method returns false.
                Thread.currentThread().interrupt();
                ChunkEventLogger.logDebugEvent("QUEUE_RETRY_INTERRUPTED",
                        "chunkId=" + chunk.getTaskId());
                return false;
            }
        }

        // 等待结束后再确认一次是否仍可重试
        if (!canContinueRetry(guard, chunk, "beforeEnqueue")) {
            return true;
        }

        // rebuildChunkForRetry takes this object's lock only for the rebuild. retryChunk itself is
        // not synchronized, so the sleep above does not block appends or other locked methods.
        ChunkTask rebuilt = rebuildChunkForRetry(chunk);
        // Every null result from the rebuild takes this branch, including a missing batch or
        // factory. The original is marked READY, its batch cache is released, and true is
        // returned.
        if (rebuilt == null) {
            chunk.setState(ChunkState.READY);
            releaseBatch(chunk.getTaskId());
            ChunkEventLogger.logWarnEvent("QUEUE_RETRY_SKIP",
                    "chunkId=" + chunk.getTaskId()
                            + ", retry=" + chunk.getProcessedCount()
                            + ", reason=alreadyCovered");
            return true;
        }

        // The rebuilt package carries over the original's current index and packet id. It is
        // registered with ChunkAudioCache and then pushed to the head of the deque, so takeChunk
        // returns it before older queued packages.
        rebuilt.setState(ChunkState.PENDING);
        rebuilt.setCurrentIndex(chunk.getCurrentIndex());
        rebuilt.setCurrentPacketId(chunk.getCurrentPacketId());
        ChunkAudioCache.getInstance().registerRequest(rebuilt);
        // 重建的包插到队首，优先处理
        queuedChunks.offerFirst(rebuilt);
        ChunkEventLogger.logDebugEvent("QUEUE_RETRY",
                "chunkId=" + rebuilt.getTaskId()
                        + ", retry=" + rebuilt.getProcessedCount()
                        + ", retryTextOffset=" + rebuilt.getCurrentIndex()
                        + ", retryTextLen=" + rebuilt.getText().length()
                        + ", lastError=" + chunk.getCurrentPacketId());
        return true;
    }

    /** 以包当前的重试次数重建该包。 */
    private synchronized ChunkTask rebuildChunkForRetry(ChunkTask chunk) {
        // A null package passes a count of 0, and buildRetryChunk then returns null.
        return buildRetryChunk(chunk, chunk == null ? 0 : chunk.getProcessedCount());
    }

    /**
     * 按已覆盖的进度重建重试包；纯文本模式交给 ChunkAudioCache，其余模式通过请求工厂重新生成请求。
     * 无法重建时返回 null。
     */
    private ChunkTask buildRetryChunk(ChunkTask chunk, int retryCount) {
        if (chunk == null) {
            return null;
        }

        // Plain-text packages are rebuilt entirely by ChunkAudioCache. The batch cache and request
        // factory are only used for the other input modes.
        if (chunk.getInputMode() == InputMode.PLAIN_TEXT) {
            return ChunkAudioCache.getInstance().createRetryRequest(chunk, retryCount);
        }

        // The package id is used as the batch id. The batch must have been stored by cacheBatch
        // under that id and not yet released by releaseBatch or clearKeepOrder.
        TextSource fullText = batches.get(chunk.getTaskId());
        if (fullText == null) {
            ChunkEventLogger.logDebugEvent("QUEUE_RETRY_BATCH_MISS",
                    "chunkId=" + chunk.getTaskId());
            return null;
        }

        // The volatile field is read once into a local, so the null check and the call use the
        // same factory even if setChunkProvider runs in between.
        ChunkRequestFactory coreConverter = chunkProvider;
        if (coreConverter == null) {
            ChunkEventLogger.logDebugEvent("QUEUE_RETRY_PROVIDER_MISS",
                    "chunkId=" + chunk.getTaskId());
            return null;
        }

        // The factory is asked for a request covering the batch text from retryOffset on. The new
        // package records both retryOffset and orderOffset as its starting positions.
        ChunkAudioCache.RetryProgress progress =
                ChunkAudioCache.getInstance().getRetryProgress(chunk.getTaskId());
        int start = progress.retryOffset;
        int orderStart = progress.orderOffset;
        ChunkRequest req = coreConverter.createRequest(fullText, start, retryCount);
        String apiPath = req == null ? null : req.getEndpoint();
        String content = req == null ? null : req.getPayload();
        // Both the endpoint and the payload must be non-empty. A null request fails the same
        // check.
        if (TextUtils.isEmpty(apiPath) || TextUtils.isEmpty(content)) {
            ChunkEventLogger.logDebugEvent("QUEUE_RETRY_REBUILD_EMPTY",
                    "chunkId=" + chunk.getTaskId()
                            + ", coveredTextEnd=" + start
                            + ", retry=" + retryCount);
            return null;
        }

        // The new package keeps the id, segments, mode, options, priority, voice and normalized
        // text of the original. It takes the fresh endpoint, payload, offsets and retry count.
        return new ChunkTask(chunk.getTaskId(), apiPath, content,
                chunk.getSegments(), chunk.getInputMode(),
                chunk.getOptions(), chunk.getPriority(),
                chunk.getVoice(), chunk.getNormalizedText(), start, orderStart, retryCount);
    }

    /** 判断是否可以继续重试 */
    private boolean canContinueRetry(RetryGuard guard, ChunkTask chunk, String stage) {
        // A null guard always allows retrying. The stage value only labels the log entry.
        if (guard == null || guard.canRetry()) {
            return true;
        }
        ChunkEventLogger.logWarnEvent("QUEUE_RETRY_ABORT",
                "chunkId=" + chunk.getTaskId()
                        + ", retry=" + chunk.getProcessedCount()
                        + ", stage=" + stage
                        + ", lastError=" + chunk.getCurrentPacketId());
        return false;
    }

    /**
     * 设置重试时用于重建请求的工厂。
     * @param provider 请求工厂，可为 null
     */
    public synchronized void setChunkProvider(ChunkRequestFactory provider) {
        // The field is volatile, so retry code running outside the lock reads the latest factory.
        this.chunkProvider = provider;
    }

    /**
     * 交由外部重试时调用：仅清除当前处理中的包，队列内容保持不变。
     */
    public synchronized void suspendForExternalRetry() {
        ChunkEventLogger.logWarnEvent("QUEUE_SUSPEND_FOR_EXTERNAL_RETRY",
                "pendingUnits=" + pendingUnits.size()
                        + ", queuedChunks=" + queuedChunks.size()
                        + ", processing=" + (processingChunk == null ? "-" : processingChunk.getTaskId()));
        // Only the processing marker is dropped. Pending units, queued packages, batches, the
        // order list and inputEnded all stay as they are.
        processingChunk = null;
    }

    // ==================== 队列消费 ====================

    /** 拿到下一块：从BlockingDeque中拿一块出来，最多等待 1 秒。 */
    public ChunkTask takeChunk() throws InterruptedException {
        // takeChunk is not synchronized, so a consumer waiting in poll does not hold the lock that
        // appends need. It returns null after one second if nothing is queued.
        ChunkTask taken = queuedChunks.poll(1L, TimeUnit.SECONDS);
        // processingChunk is assigned even when poll times out, so an empty take also clears the
        // processing marker.
        processingChunk = taken;
        if (taken == null) {
            return null;
        }
        ChunkEventLogger.logWarnEvent("QUEUE_TAKE",
                "chunkId=" + taken.getTaskId()
                        + ", units=" + taken.getSegments().size()
                        + ", retry=" + taken.getProcessedCount()
                        + ", queuedChunks=" + queuedChunks.size());
        return taken;
    }

    /**
     * 收窄单元顺序表：仅保留 keepIds 中的单元以及仍待封装的单元。
     * 待封装单元的 id 会被加入 keepIds。
     */
    public synchronized void trimUnitOrder(Set<String> keepIds) {
        // A null or empty keep set leaves the order list untouched instead of emptying it.
        if (keepIds == null || keepIds.isEmpty()) {
            ChunkEventLogger.logInfoEvent("WINDOW_TRIM", "unitOrder skip, reason=noKeepIds");
            return;
        }
        // keepIds is modified in place: the caller's set gains the id of every pending unit with a
        // non-null id, so units not yet packaged are kept.
        for (ChunkInput unit : pendingUnits) {
            if (unit != null && unit.getText() != null) {
                keepIds.add(unit.getText());
            }
        }
        int before = unitOrder.size();
        Iterator<String> it = unitOrder.iterator();
        while (it.hasNext()) {
            if (!keepIds.contains(it.next())) {
                it.remove();
            }
        }
        // For example, with 10 ids in the order list and 7 of them kept, removed is 3. Nothing is
        // logged when no id is removed.
        int removed = before - unitOrder.size();
        if (removed > 0) {
            ChunkEventLogger.logWarnEvent("WINDOW_TRIM",
                    "unitOrder removed=" + removed + ", remain=" + unitOrder.size());
        }
    }

    // ==================== 单元入队 ====================

    /** 追加单个单元并尝试组装包；单元无效或已存在时跳过。 */
    public synchronized boolean appendUnit(ChunkInput unit, boolean atHead,
                                              VoiceBean bean) {
        // getText() serves as the unit id, and getLanguage() is the text whose length is logged
        // and summed in snapshot. A unit needs a non-null id and non-blank text to be accepted.
        if (unit == null || unit.getText() == null) {
            ChunkEventLogger.logDebugEvent("QUEUE_APPEND_SKIP",
                    "unit=" + (unit == null ? "null" : unit.getText()) + ", reason=null_or_empty_or_cached");
            return false;
        }

        if (unit.getLanguage() == null || unit.getLanguage().trim().isEmpty()) {
            ChunkEventLogger.logDebugEvent("QUEUE_APPEND_SKIP",
                    "unit=" + unit.getText() + ", reason=null_or_empty_or_cached");
            return false;
        }

        // isUnitKnown looks at cached results, pending units, queued packages and the processing
        // package, so an id already anywhere in the pipeline is rejected.
        if (isUnitKnown(unit.getText())) {
            ChunkEventLogger.logDebugEvent("QUEUE_APPEND_SKIP",
                    "unit=" + unit.getText() + ", reason=null_or_empty_or_cached");
            return false;
        }

        // With atHead the unit goes ahead of every pending unit and to the front of the order
        // list, unless its id is already listed there.
        if (atHead) {
            pendingUnits.add(0, unit);
            addUnitOrder(unit.getText(), true);
        } else {
            pendingUnits.add(unit);
            addUnitOrder(unit.getText(), false);
        }
        ChunkEventLogger.logWarnEvent("QUEUE_APPEND",
                "unitId=" + unit.getText()
                        + ", textLen=" + unit.getLanguage().length()
                        + ", toFirst=" + atHead
                        + ", pendingUnits=" + pendingUnits.size());
        // The build is not forced, so it stops at the queue limit and whenever the assembler
        // returns null.
        buildQueuedChunks(bean, false);
        return true;
    }

    /**
     * 批量追加单元并尝试组装包，返回实际入队的单元数量。
     */
    public synchronized int appendUnits(List<ChunkInput> units, boolean atHead,
                                      VoiceBean bean) {
        // Returns 0 for a null or empty list, or when every unit is rejected. In those cases no
        // build is attempted.
        if (units == null || units.isEmpty()) {
            return 0;
        }

        // 过滤非法或已存在的单元
        List<ChunkInput> accepted = new ArrayList<>();
        for (ChunkInput unit : units) {
            if (unit == null || unit.getText() == null) {
                ChunkEventLogger.logDebugEvent("QUEUE_APPEND_SKIP",
                        "unit=" + (unit == null ? "null" : unit.getText()) + ", reason=null_or_empty_or_cached");
                continue;
            }
            // The same three checks as appendUnit are applied to each unit. A rejected unit is
            // logged and skipped, and the rest of the list is still processed.
            if (unit.getLanguage() == null || unit.getLanguage().trim().isEmpty()) {
                ChunkEventLogger.logDebugEvent("QUEUE_APPEND_SKIP",
                        "unit=" + unit.getText() + ", reason=null_or_empty_or_cached");
                continue;
            }
            if (isUnitKnown(unit.getText())) {
                ChunkEventLogger.logDebugEvent("QUEUE_APPEND_SKIP",
                        "unit=" + unit.getText() + ", reason=null_or_empty_or_cached");
                continue;
            }
            accepted.add(unit);
        }
        if (accepted.isEmpty()) {
            return 0;
        }

        // Inserting from the last accepted unit back to the first at index 0 keeps the original
        // order at the head. For A, B, C the pending list becomes A, B, C followed by the older
        // units.
        if (atHead) {
            for (int i = accepted.size() - 1; i >= 0; i--) {
                ChunkInput unit = accepted.get(i);
                pendingUnits.add(0, unit);
            }
            // The order list is filled the same way. Ids already present keep their old places,
            // while the rest land before them in A, B, C order.
            for (int i = accepted.size() - 1; i >= 0; i--) {
                addUnitOrder(accepted.get(i).getText(), true);
            }
        } else {
            for (ChunkInput unit : accepted) {
                pendingUnits.add(unit);
                addUnitOrder(unit.getText(), false);
            }
        }
        ChunkEventLogger.logWarnEvent("QUEUE_APPEND_BATCH",
                "unitCount=" + accepted.size()
                        + ", toFirst=" + atHead
                        + ", pendingUnits=" + pendingUnits.size());
        // One build runs for the whole batch rather than one per unit.
        buildQueuedChunks(bean, false);
        return accepted.size();
    }

    /**
     * 为缺口重试构建新包，并返回构建状态；已全部覆盖时返回 ALREADY_COVERED。
     */
    public synchronized BuildResult buildGapRetry(ChunkTask chunk, int retryCount) {
        // Unlike retryChunk, this only builds a package and reports a status. It does not raise
        // the count, sleep, register or queue anything; the caller decides what to do with the
        // result.
        if (chunk == null) {
            return new BuildResult(GapRetryBuildStatus.REBUILD_FAILED, null);
        }

        // For plain text, a null from ChunkAudioCache is reported as ALREADY_COVERED rather than
        // as a failure.
        if (chunk.getInputMode() == InputMode.PLAIN_TEXT) {
            ChunkTask rebuilt = ChunkAudioCache.getInstance().createRetryRequest(chunk, retryCount);
            return new BuildResult(
                    rebuilt == null ? GapRetryBuildStatus.ALREADY_COVERED : GapRetryBuildStatus.RETRY_READY,
                    rebuilt);
        }

        TextSource fullText = batches.get(chunk.getTaskId());
        if (fullText == null) {
            ChunkEventLogger.logDebugEvent("QUEUE_RETRY_BATCH_MISS",
                    "chunkId=" + chunk.getTaskId());
            return new BuildResult(GapRetryBuildStatus.BATCH_MISSING, null);
        }

        ChunkRequestFactory provider = chunkProvider;
        if (provider == null) {
            ChunkEventLogger.logDebugEvent("QUEUE_RETRY_PROVIDER_MISS",
                    "chunkId=" + chunk.getTaskId());
            return new BuildResult(GapRetryBuildStatus.PROVIDER_MISSING, null);
        }

        ChunkAudioCache.RetryProgress progress =
                ChunkAudioCache.getInstance().getRetryProgress(chunk.getTaskId());
        int start = progress.retryOffset;
        // An offset at or past the end of the batch text means all of it is covered. For a
        // 120-character batch, a retryOffset of 120 returns ALREADY_COVERED without calling the
        // factory.
        if (start >= fullText.getText().length()) {
            return new BuildResult(GapRetryBuildStatus.ALREADY_COVERED, null);
        }
        ChunkRequest req = provider.createRequest(fullText, start, retryCount);
        String apiPath = req == null ? null : req.getEndpoint();
        String content = req == null ? null : req.getPayload();
        if (TextUtils.isEmpty(apiPath) || TextUtils.isEmpty(content)) {
            ChunkEventLogger.logDebugEvent("QUEUE_RETRY_REBUILD_EMPTY",
                    "chunkId=" + chunk.getTaskId()
                            + ", coveredTextEnd=" + start
                            + ", retry=" + retryCount);
            return new BuildResult(GapRetryBuildStatus.REBUILD_FAILED, null);
        }

        // The id, segments and settings of the original are reused. The batch text resumes at
        // retryOffset, with orderOffset as the order start.
        ChunkTask rebuilt = new ChunkTask(chunk.getTaskId(), apiPath, content,
                chunk.getSegments(), chunk.getInputMode(),
                chunk.getOptions(), chunk.getPriority(),
                chunk.getVoice(), chunk.getNormalizedText(), start, progress.orderOffset, retryCount);
        return new BuildResult(GapRetryBuildStatus.RETRY_READY, rebuilt);
    }

    /** 缓存整批文本，并记录其单元到批次的映射。 */
    public synchronized void cacheBatch(TextSource batch) {
        // Batches with a null or empty id are ignored. Caching an id again replaces the earlier
        // batch and its unit mappings through replaceBatch.
        if (batch == null || TextUtils.isEmpty(batch.getId())) {
            return;
        }
        replaceBatch(batch.getId(), batch);
        ChunkEventLogger.logInfoEvent("QUEUE_BATCH_CACHE",
                "batchId=" + batch.getId()
                        + ", inputMode=" + batch.getMode()
                        + ", unitCount=" + batch.getUnits().size());
    }

    /** 清空队列与处理状态，保留单元顺序表；可保留指定批次的缓存。 */
    public synchronized void clearKeepOrder(String boundBatchId) {
        ChunkEventLogger.logWarnEvent("QUEUE_CLEAR_WORK_KEEP_ORDER",
                "pendingUnits=" + pendingUnits.size()
                        + ", queuedChunks=" + queuedChunks.size()
                        + ", unitOrder=" + unitOrder.size()
                        + ", processing=" + (processingChunk == null ? "-" : processingChunk.getTaskId()));
        // Pending, queued and processing state is dropped, but unitOrder and inputEnded are kept.
        // inputBean is cleared, so drainTailChunks stays idle until endInput sets it again.
        pendingUnits.clear();
        queuedChunks.clear();
        processingChunk = null;
        inputBean = null;
        if (TextUtils.isEmpty(boundBatchId)) {
            batches.clear();
            unitToBatch.clear();
            return;
        }
        // The bound batch is read before the maps are cleared and then put back with its unit
        // mappings rebuilt. If it was not cached, no batch survives.
        TextSource bound = batches.get(boundBatchId);
        batches.clear();
        unitToBatch.clear();
        if (bound != null) {
            batches.put(boundBatchId, bound);
            for (ChunkInput u : bound.getUnits()) {
                if (u != null && !TextUtils.isEmpty(u.getText())) {
                    unitToBatch.put(u.getText(), boundBatchId);
                }
            }
        }
    }

    /** 从单元顺序表中获取指定单元的前一个或后一个单元的id。 */
    public synchronized String getAdjacentUnitId(String unitId, int direction) {
        // Any positive direction means next and any negative one means previous. Only one step is
        // taken, so a direction of 5 behaves like 1.
        if (unitId == null || direction == 0) {
            return null;
        }
        int idx = unitOrder.indexOf(unitId);
        if (idx < 0) {
            ChunkEventLogger.logInfoEvent("QUEUE_UNIT_ADJACENT_MISS",
                    "unitId=" + unitId
                            + ", direction=" + direction
                            + ", reason=notFound"
                            + ", unitCount=" + unitOrder.size());
            return null;
        }
        // For an order list of A, B, C, asking for the neighbour after C gives index 3, which is
        // out of bounds, so null is returned.
        int tIdx = idx + (direction > 0 ? 1 : -1);
        if (tIdx < 0 || tIdx >= unitOrder.size()) {
            ChunkEventLogger.logInfoEvent("QUEUE_UNIT_ADJACENT_MISS",
                    "unitId=" + unitId
                            + ", direction=" + direction
                            + ", reason=outOfBounds"
                            + ", index=" + idx
                            + ", unitCount=" + unitOrder.size());
            return null;
        }
        String target = unitOrder.get(tIdx);
                ChunkEventLogger.logWarnEvent("QUEUE_UNIT_ADJACENT_HIT",
                "unitId=" + unitId
                        + ", direction=" + direction
                        + ", targetUnitId=" + target
                        + ", index=" + idx
                        + ", targetIndex=" + tIdx);
        return target;
    }

    /** 按批次 id 获取缓存的批次，未找到返回 null。 */
    public synchronized TextSource getBatch(String batchId) {
        // Returns null for an empty id as well as for an id that is not cached.
        if (TextUtils.isEmpty(batchId)) {
            return null;
        }
        return batches.get(batchId);
    }

    /** 获取单元所属的批次 id，未找到返回空串。 */
    public synchronized String getBatchIdOfUnit(String unitId) {
        // Returns an empty string rather than null, both for an empty id and for a unit that has
        // no batch mapping.
        if (TextUtils.isEmpty(unitId)) {
            return "";
        }
        String batchId = unitToBatch.get(unitId);
        return batchId == null ? "" : batchId;
    }

    /** 将待封装单元强制组装成一个包并入队，返回该包（可能为 null）。 */
    public synchronized ChunkTask flush(VoiceBean bean) {
        ChunkEventLogger.logWarnEvent("QUEUE_FLUSH",
                "pendingUnits=" + pendingUnits.size()
                        + ", queuedChunks=" + queuedChunks.size());
        // The assembler is called with true, the same flag buildQueuedChunks passes as force.
        // Unlike that method, no queue-limit check is made before offering the package.
        ChunkTask chunk = chunkBuilder.assemble(pendingUnits, bean, true);
        if (chunk != null) {
            // The packaged units must leave pendingUnits before the next assemble call, or the
            // assembler would be offered them again.
            removePendingUnitsOf(chunk);
            ChunkAudioCache.getInstance().registerRequest(chunk);
            queuedChunks.offer(chunk);
            ChunkEventLogger.logWarnEvent("QUEUE_CHUNK_READY",
                "chunkId=" + chunk.getTaskId()
                    + ", units=" + chunk.getSegments().size()
                    + ", queuedChunks=" + queuedChunks.size()
                    + ", pendingUnits=" + pendingUnits.size());
        }
        return chunk;
    }

    /** 返回队列中各包的 id，以及仍在处理中的包的 id。 */
    public synchronized Set<String> getQueuedChunkIds() {
        // The set is built fresh on each call, so later queue changes do not affect it.
        Set<String> chunkIds = new HashSet<>();
        for (ChunkTask queuedChunk : queuedChunks) {
            if (queuedChunk != null && queuedChunk.getTaskId() != null) {
                chunkIds.add(queuedChunk.getTaskId());
            }
        }
        // The volatile field is read once so all checks apply to the same package. It is counted
        // only while its state is neither READY nor FAILED.
        ChunkTask processing = processingChunk;
        if (processing != null && processing.getTaskId() != null
                && processing.getState() != ChunkState.READY
                && processing.getState() != ChunkState.FAILED) {
            chunkIds.add(processing.getTaskId());
        }
        return chunkIds;
    }

    /**
     * 获取队列快照：待封装单元的文本总长度、待封装单元数、已入队包数，以及是否忙碌。
     */
    public synchronized QueueSnapshot snapshot() {
        int textLength = 0;
        // For example, pending units with texts of 12 and 30 characters give a textLength of 42.
        // Null units and null texts are skipped.
        for (ChunkInput unit : pendingUnits) {
            if (unit != null && unit.getLanguage() != null) {
                textLength += unit.getLanguage().length();
            }
        }
        // busy is true when any package is queued, or when the processing package is not yet READY
        // or FAILED. Pending units alone do not make the queue busy.
        boolean idle = queuedChunks.isEmpty();
        ChunkTask processing = processingChunk;
        if (processing != null && processing.getState() != ChunkState.READY
                && processing.getState() != ChunkState.FAILED) {
            idle = false;
        }
        return new QueueSnapshot(textLength, pendingUnits.size(), queuedChunks.size(), !idle);
    }

    /** 除指定包之外是否还有待处理的工作。 */
    public synchronized boolean hasPendingWorkFor(String taskId) {
        // Any pending unit or queued package counts as other work, even if it belongs to taskId.
        // Only the processing package is compared with taskId.
        if (!pendingUnits.isEmpty() || !queuedChunks.isEmpty()) {
            return true;
        }
        ChunkTask processing = processingChunk;
        // No processing package, or one whose id equals taskId, means there is no other work.
        if (processing == null || processing.getTaskId().equals(taskId)) {
            return false;
        }
        return processing.getState() != ChunkState.READY
                && processing.getState() != ChunkState.FAILED;
    }

    /** 是否已终止输入。 */
    public synchronized boolean isInputEnded() {
        return inputEnded;
    }

    /** 单元是否已知，即单元在队列中是否已存在，已有结果。 */
    public synchronized boolean isUnitKnown(String unitId) {
        // unitId must not be null, because equals is called on it. The cache lookup runs first;
        // the remaining scans cover every pending unit, every segment of every queued package, and
        // the processing package.
        if (ChunkAudioCache.getInstance().getChunkIdForUnit(unitId) != null) {
            return true;
        }
        for (ChunkInput unit : pendingUnits) {
            if (unitId.equals(unit.getText())) {
                return true;
            }
        }
        for (ChunkTask chunk : queuedChunks) {
            for (ChunkTextUnit seg : chunk.getSegments()) {
                if (unitId.equals(seg.getId())) {
                    return true;
                }
            }
        }
        ChunkTask processing = processingChunk;
        if (processing != null) {
            for (ChunkTextUnit seg : processing.getSegments()) {
                if (unitId.equals(seg.getId())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 标记输入结束，并在队列上限内把剩余单元组装入队。
     */
    public synchronized void endInput(VoiceBean bean) {
        inputEnded = true;
        // The bean is kept so that later completeChunk calls can keep forcing tail packages with
        // it.
        inputBean = bean;
        ChunkEventLogger.logWarnEvent("QUEUE_INPUT_ENDED",
                "pendingUnits=" + pendingUnits.size()
                        + ", queuedChunks=" + queuedChunks.size()
                        + ", processing=" + (processingChunk == null ? "-" : processingChunk.getTaskId()));
        // Forces only as many tail packages as fit under the queue limit. The rest wait for
        // completeChunk to free slots.
        drainTailChunks();
    }

    /**
     * 将指定包放置在队列的开始位置
     * @param chunk 要重新放入队列的包
     */
    public synchronized void offerFirstChunk(ChunkTask chunk) {
        if (chunk == null) {
            return;
        }
        // Clearing processingChunk before requeuing means the package counts as queued, not as
        // processing, in snapshot, getQueuedChunkIds and hasPendingWorkFor.
        processingChunk = null;
        queuedChunks.offerFirst(chunk);
        ChunkEventLogger.logDebugEvent("QUEUE_OFFER_FIRST",
                "chunkId=" + chunk.getTaskId()
                        + ", retry=" + chunk.getProcessedCount()
                        + ", queuedChunks=" + queuedChunks.size());
    }

    /** 包处理完成：清除处理中状态、释放批缓存并继续排空尾部单元。 */
    public synchronized void completeChunk(String chunkId) {
        // processingChunk is cleared only when the id matches. releaseBatch and draining still run
        // for any id, and releaseBatch returns early on an empty one.
        if (processingChunk != null && chunkId != null
                && chunkId.equals(processingChunk.getTaskId())) {
            processingChunk = null;
        }
        releaseBatch(chunkId);
        // Each completion frees a queue slot, so after endInput one more tail package may be
        // forced in.
        drainTailChunks();
    }

    /** 释放批缓存。 */
    public synchronized void releaseBatch(String batchId) {
        if (TextUtils.isEmpty(batchId)) {
            return;
        }
        // Removing a batch also drops the reverse mappings of its units, so getBatchIdOfUnit
        // returns an empty string for them afterwards.
        TextSource removed = batches.remove(batchId);
        if (removed != null) {
            for (ChunkInput u : removed.getUnits()) {
                if (u != null && !TextUtils.isEmpty(u.getText())) {
                    unitToBatch.remove(u.getText());
                }
            }
            ChunkEventLogger.logInfoEvent("QUEUE_BATCH_RELEASE",
                    "chunkId=" + batchId);
        }
    }

    /**
     * 从 pendingUnits 组装包放入 queuedChunks；非强制时受队列上限约束。
     */
    private void buildQueuedChunks(VoiceBean bean, boolean force) {
        while (!pendingUnits.isEmpty()) {
            // The limit is re-read on every pass, so a changed config value takes effect during
            // the loop.
            int maxQueued = ChunkConfig.getInstance().getMaxQueuedChunks();
            // With force set, the limit is ignored and the loop ends only when nothing is pending
            // or the assembler returns null.
            if (!force && queuedChunks.size() >= maxQueued) {
                ChunkEventLogger.logWarnEvent("QUEUE_BUILD_PAUSE",
                        "reason=queued_chunk_limit"
                                + ", queuedChunks=" + queuedChunks.size()
                                + ", limit=" + maxQueued
                                + ", pendingUnits=" + pendingUnits.size());
                return;
            }

            // A null result ends the build. The remaining units stay pending for a later append,
            // flush or tail drain.
            ChunkTask chunk = chunkBuilder.assemble(pendingUnits, bean, force);
            if (chunk == null) {
                return;
            }
            removePendingUnitsOf(chunk);
            ChunkAudioCache.getInstance().registerRequest(chunk);
            queuedChunks.offer(chunk);
            ChunkEventLogger.logWarnEvent("QUEUE_CHUNK_READY",
                        "chunkId=" + chunk.getTaskId()
                                + ", units=" + chunk.getSegments().size()
                                + ", queuedChunks=" + queuedChunks.size()
                                + ", pendingUnits=" + pendingUnits.size());
        }
    }

    /**
     * 输入结束后，在队列上限内把剩余单元强制组装入队
     */
    private void drainTailChunks() {
        // Runs only after endInput has set both values. reset clears both, and clearKeepOrder
        // clears inputBean.
        if (!inputEnded || inputBean == null) {
            return;
        }
        int maxQueued = ChunkConfig.getInstance().getMaxQueuedChunks();
        // Packages are forced but the queue limit is kept. With a limit of 3 and 2 packages
        // queued, one tail package is built and the rest wait for completeChunk.
        while (!pendingUnits.isEmpty() && queuedChunks.size() < maxQueued) {
            ChunkTask chunk = chunkBuilder.assemble(pendingUnits, inputBean, true);
            if (chunk == null) {
                return;
            }
            removePendingUnitsOf(chunk);
            ChunkAudioCache.getInstance().registerRequest(chunk);
            queuedChunks.offer(chunk);
            ChunkEventLogger.logWarnEvent("QUEUE_TAIL_DRAIN",
                        "chunkId=" + chunk.getTaskId()
                                + ", queuedChunks=" + queuedChunks.size()
                                + ", pendingUnits=" + pendingUnits.size());
        }
            // The completion entry is logged each time this runs with nothing pending, not only on
            // the call that emptied the list.
            if (pendingUnits.isEmpty()) {
                ChunkEventLogger.logWarnEvent("QUEUE_TAIL_DRAIN_DONE",
                    "queuedChunks=" + queuedChunks.size());
            }
    }

    /** 队列状态快照：待封装文本总长度、待封装单元数、已入队包数和忙碌标志。 */
    public static class QueueSnapshot {
        /**
         * The values are captured under the manager's lock when snapshot runs and do not follow
         * later queue changes.
         */
        private final int textLength;
        private final int pendingUnitCount;
        private final int queuedChunkCount;
        private final boolean busy;

        /**
         * The constructor is package-private, so code outside the package obtains snapshots only
         * through snapshot().
         */
        QueueSnapshot(int textLength, int pendingUnitCount, int queuedChunkCount, boolean busy) {
            this.textLength = textLength;
            this.pendingUnitCount = pendingUnitCount;
            this.queuedChunkCount = queuedChunkCount;
            this.busy = busy;
        }

        public int getTextLength() {
            return textLength;
        }

        public int getPendingUnitCount() {
            return pendingUnitCount;
        }

        public int getQueuedChunkCount() {
            return queuedChunkCount;
        }

        public boolean isBusy() {
            return busy;
        }
    }

    /** 重试过程中判断是否仍允许继续重试。 */
    public interface RetryGuard {
        /**
         * Polled before the wait, before each sleep slice, and again before requeueing. Returning
         * false stops the retry without changing the package state.
         */
        boolean canRetry();
    }

    /** gap 缺口重试的构建结果。 */
    public static final class BuildResult {
        private final GapRetryBuildStatus status;
        private final ChunkTask chunk;

        /** 获取 chunk 内容。 */
        public ChunkTask getChunk() {
            return chunk;
        }

        /** 获取 status 内容。 */
        public GapRetryBuildStatus getStatus() {
            return status;
        }

        /**
         * Only this class creates results. chunk is non-null only with RETRY_READY, and every
         * other status comes with a null chunk.
         */
        private BuildResult(GapRetryBuildStatus status, ChunkTask chunk) {
            this.status = status;
            this.chunk = chunk;
        }
    }

    /**
     * BATCH_MISSING and PROVIDER_MISSING arise only for packages that are not plain text.
     * REBUILD_FAILED also covers a null package.
     */
    public enum GapRetryBuildStatus {
        RETRY_READY,
        ALREADY_COVERED,
        BATCH_MISSING,
        PROVIDER_MISSING,
        REBUILD_FAILED
    }
}
