/*
 * Keeps one process-wide, synchronized index of synthesized speech audio, keyed by chunk id. For
 * each chunk it stores the registered task, its text units, the audio packets written to disk and
 * a batch built from them. It also remembers the order in which chunks were first registered. The
 * usual flow is registerRequest for a task, savePacket for each audio piece as it arrives (writing
 * a file under the cache directory and rebuilding the batch), then completeChunk to merge, sort
 * and mark the task READY. Lookups such as findPacket, findPacketForUnit and getBufferedInfo read
 * these maps, trimWindow deletes files and entries for chunks behind an anchor, and
 * getRetryProgress with createRetryRequest turn the contiguous saved packets into offsets so a new
 * task covers only the remaining text.
 */
package com.zenvivo.customSynthesize.library.chunk;

import android.content.Context;
import android.text.TextUtils;

import com.zenvivo.customSynthesize.library.bean.Timestamp;

import com.zenvivo.customSynthesize.library.config.ChunkConfig;
import tts2.TtsFileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Every public instance method except getRetryProgress synchronizes on the single instance, and
 * the private helpers are only called from inside those methods, so the maps below change together
 * under one lock.
 */
public class ChunkAudioCache {

    /**
     * Latest batch per chunk id, rebuilt on every packet add and in completeChunk; replacing the
     * value of an existing key does not change its insertion position.
     */
    private final Map<String, ChunkBatch> results
            = new LinkedHashMap<>();

    /**
     * Reverse index from a text unit id to the chunk id that last registered it, kept in step with
     * units and chunkUnits by registerRequest and removeChunkUnits.
     */
    private final Map<String, String> unitToChunk
            = new HashMap<>();

    private final Map<String, ChunkTextUnit> units
            = new HashMap<>();

    /**
     * Unit ids recorded by each chunk's own registration, so removeChunkUnits can drop exactly
     * those entries without scanning unitToChunk.
     */
    private final Map<String, Set<String>> chunkUnits
            = new HashMap<>();

    /**
     * Latest task registered under each chunk id; registering again with the same id replaces the
     * task.
     */
    private final Map<String, ChunkTask> requests
            = new LinkedHashMap<>();

    /**
     * Live packet lists per chunk; addPacket changes these lists in place and putResult wraps them
     * in a new batch each time.
     */
    private final Map<String, List<TtsChunk>> packetsByChunk
            = new HashMap<>();

    /**
     * Position of each chunk id in chunkOrder for constant-time lookup; it must be rebuilt
     * whenever chunkOrder loses entries, because later positions shift down.
     */
    private final Map<String, Integer> chunkIndex
            = new HashMap<>();

    /**
     * Chunk ids in first-registration order; trimWindow, getBufferedInfo and
     * getFirstPacketOfNextChunk walk it forward from a chunk's position.
     */
    private final List<String> chunkOrder
            = new ArrayList<>();

    /**
     * Returns -1 for unknown ids, so callers test a single comparison against zero.
     */
    private int indexOfChunk(String chunkId) {

        Integer index = chunkIndex.get(chunkId);

        return index == null ? -1 : index;
    }

    /**
     * Absolute path of each played audio file mapped to the wall-clock millis of the last
     * markPlayed call for it; savePacket drops a path before rewriting that file so fresh audio is
     * not reported as played.
     */
    private final Map<String, Long> playedTimes
            = new LinkedHashMap<>();

    
    /**
     * Null until init or ensureAudioDir sets it; isInAudioDir, copyPlayedAudio and clearCache
     * treat null as having no cache.
     */
    private File cacheDir;

    /**
     * Holder-class idiom: the JVM creates INSTANCE on the first getInstance call, and class
     * initialization makes that creation thread-safe.
     */
    private static class SingletonHolder {

        private static final ChunkAudioCache INSTANCE
                = new ChunkAudioCache();
    }

    public static ChunkAudioCache getInstance() {

        return SingletonHolder.INSTANCE;
    }

    /**
     * Points the cache at synthesize/chunk_audio under the app's files directory and creates it if
     * needed; with a null context or files directory the field is left as it was, and savePacket
     * can still fall back to ensureAudioDir.
     */
    public synchronized
    void init(Context context) {

        if (null == context || null == context.getFilesDir()) {

            ChunkEventLogger.logDebugChunkEvent(
                    "CHUNK_CACHE",
                    "INIT_SKIP",
                    "context or filesDir is null"
            );

            return;
        }

        this.cacheDir = new File(
                context.getFilesDir(),
                "synthesize/chunk_audio"
        );

        // The mkdirs result is not checked; if creation fails, savePacket later gets an
        // IOException when opening the file and returns null.
        if (!cacheDir.exists()) {

            cacheDir.mkdirs();
        }

        ChunkEventLogger.logWarnChunkEvent(
                "CHUNK_CACHE",
                "INIT",
                "audioDir=" + cacheDir.getAbsolutePath()
        );
    }

    /**
     * Records when a packet's audio was played, treating packet.getText() as the file path and
     * keying the record by the absolute path.
     */
    public synchronized
    void markPlayed(TtsChunk packet) {

        if (null == packet || TextUtils.isEmpty(packet.getText())) {

            return;
        }

        File file = new File(packet.getText());

        // Only files directly inside the cache directory are tracked, so copyPlayedAudio never
        // copies from anywhere else.
        if (!isInAudioDir(file)) {

            return;
        }

        if (!file.isFile()) {

            return;
        }

        String path = file.getAbsolutePath();

        // Removing before putting moves the path to the end of the LinkedHashMap; a plain put on
        // an existing key would keep its old position.
        playedTimes.remove(path);

        playedTimes.put(path, System.currentTimeMillis());

        ChunkEventLogger.logInfoChunkEvent(
                "CHUNK_CACHE",
                "AUDIO_PLAYED",
                "path=" + path
        );
    }

    /**
     * Compares canonical paths so '..' segments and symbolic links resolve before the check; a
     * file in a subdirectory of the cache fails because only the immediate parent is compared, and
     * any IOException also gives false.
     */
    private boolean isInAudioDir(File file) {

        if (null == file || null == cacheDir) {

            return false;
        }

        try {

            File parent = file.getCanonicalFile().getParentFile();

            return null != parent
                    && parent.equals(cacheDir.getCanonicalFile());

        } catch (IOException e) {

            return false;
        }
    }

    /**
     * Indexes a task and its text units under the task id; getChunkIdForUnit, getUnit and
     * findPacketForUnit only find units registered here.
     */
    public synchronized
    void registerRequest(ChunkTask request) {

        if (null == request) {

            return;
        }

        if (requests.containsKey(request.getTaskId())) {

            // chunkId 复用时先清掉旧 unit 反查
            removeChunkUnits(request.getTaskId());
        }

        // A chunk id keeps the position from its first registration, so registering a task again
        // with the same id does not move it to the end of chunkOrder.
        if (!chunkIndex.containsKey(request.getTaskId())) {

            chunkIndex.put(
                    request.getTaskId(),
                    chunkOrder.size()
            );

            chunkOrder.add(request.getTaskId());
        }

        requests.put(request.getTaskId(), request);

        // Collects only this registration's unit ids, so a later re-registration or trim removes
        // exactly these.
        Set<String> currentUnitIds = new HashSet<>();

        for (ChunkTextUnit unit : request.getSegments()) {

            unitToChunk.put(unit.getId(), request.getTaskId());

            units.put(unit.getId(), unit);

            currentUnitIds.add(unit.getId());
        }

        chunkUnits.put(request.getTaskId(), currentUnitIds);

        ChunkEventLogger.logInfoChunkEvent(
                "CHUNK_CACHE",
                "REGISTER",
                "chunkId=" + request.getTaskId()
                        + ", units=" + request.getSegments().size()
        );
    }

    /**
     * Final merge step for a chunk: packets already saved by savePacket are combined with the
     * caller's list, and the request becomes READY even when packets is null or empty; a null
     * request is only logged.
     */
    public synchronized
    void completeChunk(
            ChunkTask request,
            List<TtsChunk> packets
    ) {

        if (null == request) {

            ChunkEventLogger.logDebugChunkEvent(
                    "CHUNK_CACHE",
                    "CHUNK_RESULT_SKIP",
                    "reason=chunkNull"
            );

            return;
        }

        // Works on a fresh copy, so the stored list is replaced instead of changed in place; a
        // chunk with no stored list starts empty.
        List<TtsChunk> merged = new ArrayList<>(
                packetsByChunk.get(request.getTaskId()) == null
                        ? Collections.emptyList()
                        : packetsByChunk.get(request.getTaskId())
        );

        if (null != packets) {

            // An incoming packet with an existing packet id replaces the stored one, so the same
            // packet arriving from both sources appears once.
            for (TtsChunk packet : packets) {

                upsertPacket(merged, packet);
            }
        }

        // Sorting after the merge keeps the batch in unit order and then order number, whatever
        // order the packets arrived in.
        sortPackets(merged);

        packetsByChunk.put(request.getTaskId(), merged);

        ChunkBatch batch = new ChunkBatch(
                request.getTaskId(),
                merged,
                request.getSegments()
        );

        results.put(request.getTaskId(), batch);

        request.setState(ChunkState.READY);

        ChunkEventLogger.logWarnChunkEvent(
                "CHUNK_CACHE",
                "CHUNK_READY",
                "chunkId=" + request.getTaskId()
                        + ", packets=" + merged.size()
                        + ", units=" + request.getSegments().size()
        );
    }

    /**
     * Writes one piece of synthesized audio to its own file in the cache directory and indexes it
     * as a packet; returns null when the request or data is null or the write fails, and in those
     * cases nothing is indexed.
     */
    public synchronized
    TtsChunk savePacket(
            ChunkTask request,
            int baseOrder,
            int commitOrder,
            byte[] audioData,
            String chunkText,
            int textStart,
            int textEnd,
            Timestamp timestamp,
            Timestamp[] subTimestamps
    ) {

        if (null == request || null == audioData) {

            return null;
        }

        ensureAudioDir();

        // The packet's text range comes from mapSsmlRange, so it is given in full-text coordinates
        // and not relative to this piece.
        Range range = mapSsmlRange(
                request,
                chunkText,
                textStart,
                textEnd
        );

        int safeTextStart = range.start;

        int safeTextEnd = range.end;

        // Both orders are offset by request.getChunkCount(); for example chunk count 2 with
        // baseOrder 3 and commitOrder 10 gives 5 and 12.
        int packageBaseOrder = request.getChunkCount() + baseOrder;

        int packageCommitOrder = request.getChunkCount() + commitOrder;

        // With those numbers and task id c1, formatOrder pads 5 to width max(3, digits of 12) = 3,
        // giving c1-005; because the id is derived from the order, saving the same order again
        // targets the same file.
        String packetId = request.getTaskId()
                + "-"
                + formatOrder(packageBaseOrder, packageCommitOrder);

        File audioFile = audioFile(packetId);

        // The file at this path is about to be overwritten, so any earlier played mark no longer
        // applies to its content.
        playedTimes.remove(audioFile.getAbsolutePath());

        // 旧缓存文件复用时不追加写入
        try (FileOutputStream fos =
                     new FileOutputStream(audioFile, false)) {

            // For audio format 1 the first four bytes of the data are not written; data of four
            // bytes or fewer is written whole.
            if (ChunkConfig.getInstance().getAudioFormat() == 1 && audioData.length > 4) {

                fos.write(audioData, 4, audioData.length - 4);

            } else {

                fos.write(audioData);
            }

        } catch (IOException e) {

            ChunkEventLogger.logErrorChunkEvent(
                    "CHUNK_CACHE",
                    "PACKET_SAVE_IO_FAIL",
                    "chunkId=" + request.getTaskId()
                            + ", packetId=" + packetId
                            + ", path=" + audioFile.getAbsolutePath()
                            + ", error=" + e
            );

            return null;
        }

        // For format 0 the WAV header is fixed only after the try block has closed the stream, so
        // TtsFileUtils sees the complete file.
        if (ChunkConfig.getInstance().getAudioFormat() == 0) {

            TtsFileUtils.fixWavHeader(audioFile);
        }

        // Duration is the timestamp's end minus start, floored at 0; without a timestamp it stays
        // 0.
        int duration = 0;

        if (null != timestamp) {

            duration = Math.max(
                    0,
                    timestamp.getEndTime()
                            - timestamp.getStartTime()
            );
        }

        // The saved timestamp keeps the original times and text but carries the remapped range, so
        // its range matches the packet's own.
        Timestamp savedTimestamp = null == timestamp
                ? null
                : new Timestamp(
                timestamp.getStartTime(),
                timestamp.getEndTime(),
                timestamp.getText(),
                safeTextStart,
                safeTextEnd
        );

        if (null != savedTimestamp) {

            savedTimestamp.setChildren(subTimestamps);
        }

        TtsChunk packet = new TtsChunk(
                packetId,
                packageBaseOrder,
                packageCommitOrder,
                audioFile.getAbsolutePath(),
                chunkText,
                safeTextStart,
                safeTextEnd,
                savedTimestamp,
                subTimestamps,
                duration
        );

        // addPacket also republishes the chunk's batch, so findPacket can return this packet
        // before completeChunk runs.
        addPacket(request, packet);

        ChunkEventLogger.logWarnChunkEvent(
                "CHUNK_CACHE",
                "PACKET_SAVED",
                "chunkId=" + request.getTaskId()
                        + ", packetId=" + packetId
                        + ", order=" + packageBaseOrder + "/" + packageCommitOrder
                        + ", retryOffset=" + request.getTotalChunks()
                        + ", audioBytes=" + audioData.length
                        + ", fileLen=" + audioFile.length()
                        + ", path=" + audioFile.getAbsolutePath()
        );

        return packet;
    }

    /**
     * Turns a range relative to the current piece of text into a range in the full text; for
     * non-SSML input it only adds request.getTotalChunks(), for example an offset of 100 and a
     * piece range of 3 to 8 give 103 to 108.
     */
    private Range mapSsmlRange(
            ChunkTask request,
            String chunkText,
            int exposedTextStart,
            int exposedTextEnd
    ) {

        int directTextStart = request.getTotalChunks() + exposedTextStart;

        int directTextEnd = request.getTotalChunks() + exposedTextEnd;

        if (request.getInputMode() != InputMode.SSML) {

            return new Range(directTextStart, directTextEnd);
        }

        // For SSML input the offsets are not added directly; the method looks for chunkText in the
        // normalized text instead.
        String normalized = request.getNormalizedText();

        String exposedText = chunkText == null ? "" : chunkText;

        // With either text empty there is nothing to search, so the direct range is returned.
        if (TextUtils.isEmpty(normalized) || TextUtils.isEmpty(exposedText)) {

            return new Range(directTextStart, directTextEnd);
        }

        // Without this lower bound, a snippet that also occurs earlier in the text would match at
        // that earlier place.
        RetryProgress progress = getRetryProgress(request.getTaskId());

        // 从重试进度之后开始在完整文本中查找片段
        int retryLowerBound = Math.min(
                normalized.length(),
                Math.max(
                        request.getTotalChunks(),
                        progress.retryOffset
                )
        );

        // Example: normalized text 'Hello world. Bye.' with lower bound 0 and chunkText 'Bye.'
        // matches at index 13, giving the range 13 to 17.
        int matchedStart = normalized.indexOf(
                exposedText,
                retryLowerBound
        );

        if (matchedStart >= 0) {

            int matchedEnd = Math.min(
                    normalized.length(),
                    matchedStart + exposedText.length()
            );

            // The remap is logged only when the found range differs from the direct one.
            if (matchedStart != directTextStart || matchedEnd != directTextEnd) {

                ChunkEventLogger.logInfoChunkEvent(
                        "CHUNK_CACHE",
                        "SSML_RANGE_REMAP",
                        "direct=" + directTextStart + "-" + directTextEnd
                                + ", matchLowerBound=" + retryLowerBound
                                + ", mapped=" + matchedStart + "-" + matchedEnd
                                + ", snippet=" + abbreviate(exposedText)
                );
            }

            return new Range(matchedStart, matchedEnd);
        }

        // When the snippet is not found, the piece's offsets are converted by counting non-space
        // characters from the text offset.
        int fallbackStart = findNonSpaceOffset(
                normalized,
                request.getTotalChunks(),
                exposedTextStart
        );

        int fallbackEnd = findNonSpaceOffset(
                normalized,
                request.getTotalChunks(),
                exposedTextEnd
        );

        // The clamps below keep end at or after start and start at or after the retry lower bound,
        // so the fallback range is never reversed.
        if (fallbackEnd < fallbackStart) {

            fallbackEnd = fallbackStart;
        }

        fallbackStart = Math.max(
                retryLowerBound,
                fallbackStart
        );

        fallbackEnd = Math.max(
                fallbackStart,
                fallbackEnd
        );

        ChunkEventLogger.logInfoChunkEvent(
                "CHUNK_CACHE",
                "SSML_RANGE_REMAP_FALLBACK",
                "direct=" + directTextStart + "-" + directTextEnd
                        + ", matchLowerBound=" + retryLowerBound
                        + ", mapped=" + fallbackStart + "-" + fallbackEnd
                        + ", snippet=" + abbreviate(exposedText)
        );

        return new Range(fallbackStart, fallbackEnd);
    }

    /**
     * Returns the index of the first non-space character that has exposedOffset non-space
     * characters before it, counting from start; for example source 'ab c d' with start 0 and
     * offset 2 passes a and b, skips the space and returns 3. An offset past the last non-space
     * character returns source.length(), and a negative start counts from 0.
     */
    private int findNonSpaceOffset(String source, int start, int exposedOffset) {

        int safeStart = Math.min(start, source.length());

        int exposedIndex = 0;

        for (int i = Math.max(0, safeStart); i < source.length(); i++) {

            if (isSpaceChar(source.charAt(i))) {

                continue;
            }

            if (exposedIndex >= exposedOffset) {

                return i;
            }

            exposedIndex++;
        }

        return source.length();
    }

    /**
     * Character.isWhitespace or the full-width space literal; both count as spacing for the offset
     * count.
     */
    private boolean isSpaceChar(char ch) {

        return Character.isWhitespace(ch) || ch == '　';
    }

    /**
     * Shortens log snippets: text of up to 20 characters passes through, longer text keeps its
     * first and last 10 characters around '...', so 25 characters become 23.
     */
    private String abbreviate(String text) {

        if (null == text) {

            return "";
        }

        if (text.length() <= 20) {

            return text;
        }

        return text.substring(0, 10)
                + "..."
                + text.substring(text.length() - 10);
    }

    /**
     * Immutable start and end pair returned by mapSsmlRange.
     */
    private static final class Range {

        final int start;

        final int end;

        Range(int start, int end) {

            this.start = start;

            this.end = end;
        }
    }

    /**
     * Deletes the audio files of, and forgets, every chunk positioned more than previousRadius
     * before currentChunkId in chunkOrder unless it is protected; every later chunk stays. Returns
     * the unit ids of the allowed chunks, or an empty set without trimming anything when the
     * anchor is empty or unknown.
     */
    public synchronized
    Set<String> trimWindow(
            String currentChunkId,
            int previousRadius,
            Set<String> protectedChunks
    ) {

        Set<String> keptUnits = new HashSet<>();

        if (TextUtils.isEmpty(currentChunkId)) {

            return keptUnits;
        }

        int currentPos = indexOfChunk(currentChunkId);

        if (currentPos < 0) {

            return keptUnits;
        }

        Set<String> allows = new HashSet<>();

        // Example: order a, b, c, d, e with anchor d (position 3) and radius 1 gives start 2, so
        // c, d and e stay and a and b are removed unless protected; a negative radius acts as 0.
        int start = Math.max(
                0,
                currentPos - Math.max(0, previousRadius)
        );

        for (int i = start; i < chunkOrder.size(); i++) {

            allows.add(chunkOrder.get(i));
        }

        // Protected chunks survive even when older than the window; ids that were never registered
        // add nothing.
        if (null != protectedChunks) {

            allows.addAll(protectedChunks);
        }

        allows.add(currentChunkId);

        int removedFiles = 0;

        int removedChunks = 0;

        // Number of chunks after the anchor, used only in the log.
        int keptAfter = Math.max(
                0,
                chunkOrder.size() - currentPos - 1
        );

        Iterator<String> iterator = chunkOrder.iterator();

        while (iterator.hasNext()) {

            String chunkId = iterator.next();

            if (allows.contains(chunkId)) {

                continue;
            }

            // Each packet's getText() value is used as its file path; files that are already gone
            // are not counted.
            List<TtsChunk> packets = packetsByChunk.remove(chunkId);

            if (null != packets) {

                for (TtsChunk packet : packets) {

                    if (null != packet
                            && !TextUtils.isEmpty(packet.getText())) {

                        File file = new File(packet.getText());

                        if (file.exists() && file.delete()) {

                            removedFiles++;
                        }
                    }
                }
            }

            // The batch, task and unit indexes are dropped together, so lookups by chunk or unit
            // id report a miss instead of reaching deleted files; played-time entries for those
            // files stay until copyPlayedAudio finds them missing.
            results.remove(chunkId);

            requests.remove(chunkId);

            removeChunkUnits(chunkId);

            // Removal goes through the iterator; calling chunkOrder.remove inside this loop would
            // throw ConcurrentModificationException.
            iterator.remove();

            removedChunks++;
        }

        // Positions shift after removals (c moves from 2 to 0 in the example above), so the index
        // is rebuilt.
        if (removedChunks > 0) {

            rebuildChunkIndex();
        }

        // collectUnitsOfChunks is synchronized too; the lock is re-entrant, so this nested call is
        // allowed.
        keptUnits.addAll(collectUnitsOfChunks(allows));

        if (removedChunks > 0 || removedFiles > 0) {

            ChunkEventLogger.logWarnChunkEvent(
                    "CHUNK_CACHE",
                    "WINDOW_TRIM",
                    "anchorChunkId=" + currentChunkId
                            + ", keepBefore=" + previousRadius
                            + ", keepFuture=ALL"
                            + ", keptFutureChunks=" + keptAfter
                            + ", removedChunks=" + removedChunks
                            + ", removedFiles=" + removedFiles
                            + ", remainChunks=" + chunkOrder.size()
            );
        }

        return keptUnits;
    }

    /**
     * Builds a task for the text not yet covered by the contiguous saved packets of source,
     * reusing its task id so new packets stay under the same chunk. Returns null for a null source
     * or when the retry offset has reached the end of the normalized text.
     */
    public synchronized
    ChunkTask createRetryRequest(
            ChunkTask source,
            int nextRetryCount
    ) {

        if (null == source) {

            ChunkEventLogger.logDebugChunkEvent(
                    "CHUNK_CACHE",
                    "RETRY_SKIP_NULL",
                    "reason=failedChunk is null"
            );

            return null;
        }

        RetryProgress progress = getRetryProgress(
                source.getTaskId()
        );

        String normalizedText = source.getNormalizedText();

        // A null normalized text gives length 0, which the check below treats as complete, so
        // substring is never called on null.
        int sourceLength = normalizedText == null
                ? 0
                : normalizedText.length();

        // The offset is clamped into 0 to length; for example retryOffset 25 on a 60-character
        // text leaves a 35-character remainder.
        int retryChunkOffset = Math.min(
                Math.max(0, progress.retryOffset),
                sourceLength
        );

        if (retryChunkOffset >= sourceLength) {

            ChunkEventLogger.logWarnChunkEvent(
                    "CHUNK_CACHE",
                    "RETRY_SKIP_COMPLETE",
                    "chunkId=" + source.getTaskId()
                            + ", retryOffset=" + retryChunkOffset
                            + ", sourceLength=" + sourceLength
            );

            return null;
        }

        String remainingText = normalizedText.substring(
                retryChunkOffset
        );

        ChunkEventLogger.logDebugChunkEvent(
                "CHUNK_CACHE",
                "RETRY_REMAINING_TEXT",
                "chunkId=" + source.getTaskId()
                        + ", retry=" + source.getProcessedCount()
                        + ", newRetry=" + nextRetryCount
                        + ", retryOffset=" + retryChunkOffset
                        + ", packageOrderOffset=" + progress.orderOffset
                        + ", remainingLen=" + remainingText.length()
                        + ", sourceLen=" + sourceLength
        );

        return new ChunkTask(
                source.getTaskId(),
                remainingText,
                remainingText,
                source.getSegments(),
                source.getInputMode(),
                source.getOptions(),
                source.getPriority(),
                source.getVoice(),
                normalizedText,
                retryChunkOffset,
                progress.orderOffset,
                nextRetryCount
        );
    }

    /**
     * Measures ready audio that follows the current packet without gaps: starting at the next
     * order number, it sums getSequence() over consecutive ready packets and crosses into the next
     * chunk in chunkOrder only when the last order, getTextLength(), is reached. Returns that sum
     * and the id of the last packet counted, or EMPTY for a null or unknown packet.
     */
    public synchronized
    BufferedInfo getBufferedInfo(TtsChunk currentPacket) {

        if (null == currentPacket) {

            return BufferedInfo.EMPTY;
        }

        // The chunk id is recovered by cutting the packet id at its last '-', the reverse of how
        // savePacket builds ids.
        String currentChunkId = baseChunkId(
                currentPacket.getPacketId()
        );

        int startPos = indexOfChunk(currentChunkId);

        if (startPos < 0) {

            return BufferedInfo.EMPTY;
        }

        long totalLength = 0;

        String lastPacketId = "";

        int targetChunkPos = startPos;

        // Example: a current packet at order 2 of 4 starts the search at order 3, while a packet
        // at order 4 of 4 starts at order 1 of the next chunk.
        int targetOrder = currentPacket.getTextStart() + 1;

        if (targetOrder > currentPacket.getTextLength()) {

            targetChunkPos++;

            targetOrder = 1;
        }

        while (targetChunkPos < chunkOrder.size()) {

            ChunkBatch batch = results.get(
                    chunkOrder.get(targetChunkPos)
            );

            // A chunk with no batch yet, or a missing first order, ends the scan; bytes counted so
            // far are still returned.
            if (null == batch) {

                break;
            }

            TtsChunk packet = findReadyPacket(
                    batch,
                    targetOrder
            );

            if (null == packet) {

                break;
            }

            while (null != packet) {

                lastPacketId = packet.getPacketId();

                totalLength += Math.max(
                        0,
                        packet.getSequence()
                );

                // Reaching the last order leaves packet non-null, which the check below reads as a
                // finished chunk, so the scan moves on.
                if (packet.getTextStart()
                        >= packet.getTextLength()) {

                    break;
                }

                packet = findReadyPacket(
                        batch,
                        packet.getTextStart() + 1
                );
            }

            // A null packet here means a gap inside the chunk, so later chunks are not counted.
            if (null == packet
                    || packet.getTextStart()
                    < packet.getTextLength()) {

                break;
            }

            targetChunkPos++;

            targetOrder = 1;
        }

        return new BufferedInfo(
                totalLength,
                lastPacketId
        );
    }

    /**
     * Returns the first packet in the batch whose getTextStart() equals targetOrder and whose file
     * exists; a packet with a missing file is skipped as if not yet saved.
     */
    private TtsChunk findReadyPacket(
            ChunkBatch batch,
            int targetOrder
    ) {

        if (null == batch) {

            return null;
        }

        for (TtsChunk packet : batch.getChunks()) {

            if (packet.getTextStart() != targetOrder) {

                continue;
            }

            if (!isPacketReady(packet)) {

                continue;
            }

            return packet;
        }

        return null;
    }

    /**
     * Copies played audio files, most recently played first, into outputDir while they fit into
     * maxBytes, and returns the copied target files; nothing is copied for a null directory, a
     * non-positive budget or a missing cache directory.
     */
    public synchronized
    List<File> copyPlayedAudio(
            File outputDir,
            long maxBytes
    ) {

        List<File> result = new ArrayList<>();

        if (null == outputDir || maxBytes <= 0 || null == cacheDir
                || !cacheDir.exists()) {

            return result;
        }

        if (!outputDir.exists() && !outputDir.mkdirs()) {

            ChunkEventLogger.logDebugChunkEvent(
                    "CHUNK_CACHE",
                    "PLAYED_AUDIO_COPY_SKIP",
                    "cannot create dir=" + outputDir.getAbsolutePath()
            );

            return result;
        }

        // Iterates a sorted copy, so stale entries can be removed from playedTimes inside the
        // loop.
        List<Map.Entry<String, Long>> entries = new ArrayList<>(
                playedTimes.entrySet()
        );

        Collections.sort(
                entries,
                (first, second) -> compareByPlayTimeDesc(first, second)
        );

        long copiedBytes = 0;

        for (Map.Entry<String, Long> entry : entries) {

            File source = new File(entry.getKey());

            // Entries whose file was deleted, for example by trimWindow, or which are no longer
            // regular files in the cache directory, are forgotten here.
            if (!isInAudioDir(source) || !source.isFile()) {

                playedTimes.remove(entry.getKey());

                continue;
            }

            long length = source.length();

            if (length <= 0) {

                continue;
            }

            // Stops at the first file that does not fit instead of trying smaller ones: with
            // budget 100 and files of 40, 50 and 30 bytes it copies the first two (90) and stops
            // at the third; comparing against the remaining budget avoids adding to copiedBytes
            // first.
            if (length > maxBytes - copiedBytes) {

                break;
            }

            // Targets keep the source file name, so a file with that name already in outputDir is
            // overwritten.
            File target = new File(
                    outputDir,
                    source.getName()
            );

            // A failed copy ends the whole run; files copied before it stay in the result.
            if (!copyFile(source, target)) {

                ChunkEventLogger.logDebugChunkEvent(
                        "CHUNK_CACHE",
                        "PLAYED_AUDIO_COPY_FAIL",
                        "source=" + source.getAbsolutePath()
                );

                break;
            }

            result.add(target);

            copiedBytes += length;
        }

        ChunkEventLogger.logWarnChunkEvent(
                "CHUNK_CACHE",
                "PLAYED_AUDIO_COPIED",
                "count=" + result.size()
                        + ", bytes=" + copiedBytes
                        + ", maxBytes=" + maxBytes
        );

        return result;
    }

    /**
     * Newest first; the values are the millis stored by markPlayed and are never null.
     */
    private static int compareByPlayTimeDesc(
            Map.Entry<String, Long> first,
            Map.Entry<String, Long> second
    ) {

        return Long.compare(
                second.getValue(),
                first.getValue()
        );
    }

    /**
     * Streams in 8 KB blocks, overwriting the target; success means both files have the same
     * length afterwards. On an IOException the partial target is deleted after try-with-resources
     * has closed both streams.
     */
    private boolean copyFile(File source, File target) {

        byte[] buffer = new byte[8192];

        try (FileInputStream fis = new FileInputStream(source);
             FileOutputStream fos =
                     new FileOutputStream(target, false)) {

            int length;

            while ((length = fis.read(buffer)) != -1) {

                fos.write(buffer, 0, length);
            }

            fos.flush();

            return target.length() == source.length();

        } catch (IOException e) {

            if (target.exists()) {

                target.delete();
            }

            return false;
        }
    }

    /**
     * Deletes the direct entries of the cache directory and resets every index, keeping the
     * directory itself; File.delete fails on a non-empty subdirectory, which is then not counted.
     * The maps are cleared even when the directory is missing.
     */
    public synchronized
    void clearCache() {

        int removed = 0;

        if (null != cacheDir && cacheDir.exists()) {

            File[] files = cacheDir.listFiles();

            if (null != files) {

                for (File file : files) {

                    if (file.exists()) {

                        if (file.delete()) {

                            removed++;
                        }
                    }
                }
            }

            clearAll();

            ChunkEventLogger.logWarnChunkEvent(
                    "CHUNK_CACHE",
                    "CLEAR",
                    "deletedFiles=" + removed
            );

        } else {

            ChunkEventLogger.logWarnChunkEvent(
                    "CHUNK_CACHE",
                    "CLEAR_SKIP",
                    "audioDir missing"
            );

            clearAll();
        }
    }

    /**
     * Zero-pads baseOrder to at least 3 digits, or to the digit count of commitOrder if that is
     * larger: (7, 1500) gives 0007 and (7, 2) gives 007; commitOrder only sets the width, and
     * values below 1 count as 1. Locale.US keeps the digits ASCII whatever the device locale.
     */
    private String formatOrder(
            int baseOrder,
            int commitOrder
    ) {

        int width = Math.max(
                3,
                String.valueOf(
                        Math.max(1, commitOrder)
                ).length()
        );

        return String.format(
                Locale.US,
                "%0" + width + "d",
                baseOrder
        );
    }

    /**
     * Strips the part after the last '-': 'c1-005' gives 'c1' and 'a-b-005' gives 'a-b'. Text
     * without '-', or whose last '-' is at index 0, is returned unchanged, and null or empty text
     * gives an empty string.
     */
    public static String baseChunkId(String text) {

        if (TextUtils.isEmpty(text)) {

            return "";
        }

        int index = text.lastIndexOf("-");

        return index > 0 ? text.substring(0, index) : text;
    }

    /**
     * A packet counts as ready only when its getText() path names a file that exists now.
     */
    private boolean isPacketReady(TtsChunk packet) {

        return null != packet
                && !TextUtils.isEmpty(packet.getText())
                && new File(packet.getText()).exists();
    }

    /**
     * Falls back to synthesize/chunk_audio under the configured log root when cacheDir was never
     * set; with no configured root cacheDir stays null. Creates the directory when it is missing.
     */
    private void ensureAudioDir() {

        if (null == cacheDir) {

            String cachePath = ChunkConfig.getInstance()
                    .getLogRootPath();

            if (!TextUtils.isEmpty(cachePath)) {

                cacheDir = new File(
                        cachePath,
                        "synthesize/chunk_audio"
                );
            }
        }

        if (null != cacheDir && !cacheDir.exists()) {

            cacheDir.mkdirs();
        }
    }

    /**
     * The extension follows the configured format, .mp3 for 1 and .wav otherwise, appended to the
     * packet id.
     */
    private File audioFile(String packetId) {

        String suffix = ChunkConfig.getInstance()
                .getAudioFormat()
                == 1
                ? ".mp3"
                : ".wav";

        return new File(
                cacheDir,
                packetId + suffix
        );
    }

    /**
     * Replaces the entry with the same packet id in place, or appends; ordering is left to the
     * caller's sortPackets.
     */
    private void upsertPacket(
            List<TtsChunk> packets,
            TtsChunk packet
    ) {

        if (null == packet) {

            return;
        }

        for (int i = 0; i < packets.size(); i++) {

            if (packets.get(i)
                    .getPacketId()
                    .equals(
                            packet.getPacketId()
                    )) {

                packets.set(i, packet);

                return;
            }
        }

        packets.add(packet);
    }

    /**
     * Adds or replaces a packet in the chunk's live list, creating the list on first use, and then
     * republishes the batch; a replacement keeps its slot and skips sorting, while a new packet
     * triggers a full sort.
     */
    private void addPacket(
            ChunkTask request,
            TtsChunk packet
    ) {

        List<TtsChunk> packets = packetsByChunk.get(
                request.getTaskId()
        );

        if (null == packets) {

            packets = new ArrayList<>();

            packetsByChunk.put(
                    request.getTaskId(),
                    packets
            );
        }

        for (int i = 0; i < packets.size(); i++) {

            if (packets.get(i)
                    .getPacketId()
                    .equals(
                            packet.getPacketId()
                    )) {

                packets.set(i, packet);

                putResult(request, packets);

                return;
            }
        }

        packets.add(packet);

        sortPackets(packets);

        putResult(request, packets);
    }

    private void sortPackets(List<TtsChunk> packets) {

        Collections.sort(
                packets,
                (a, b) -> comparePacketOrder(a, b)
        );
    }

    /**
     * Orders by getTextStart() alone; getRetryProgress uses it to walk order numbers.
     */
    private static
    int compareByIndex(TtsChunk a, TtsChunk b) {

        return a.getTextStart() - b.getTextStart();
    }

    /**
     * Sorts by getUnitStart() first and getTextStart() only on a tie; for example packets with
     * unit starts 0 and 12 are ordered by those values whatever their order numbers.
     */
    private static
    int comparePacketOrder(TtsChunk a, TtsChunk b) {

        int unitDiff = a.getUnitStart() != b.getUnitStart()
                ? a.getUnitStart() - b.getUnitStart()
                : 0;

        return unitDiff != 0
                ? unitDiff
                : a.getTextStart() - b.getTextStart();
    }

    /**
     * Replaces the chunk's batch with one built from the current packet list and the request's
     * segments; runs after every packet change.
     */
    private void putResult(
            ChunkTask request,
            List<TtsChunk> packets
    ) {

        results.put(
                request.getTaskId(),
                new ChunkBatch(
                        request.getTaskId(),
                        packets,
                        request.getSegments()
                )
        );

        ChunkEventLogger.logInfoChunkEvent(
                "CHUNK_CACHE",
                "PACKET_INDEX",
                "chunkId=" + request.getTaskId()
                        + ", packets=" + packets.size()
                        + ", state=" + request.getState()
        );
    }

    /**
     * Recomputes every position from chunkOrder; needed after removals because later ids shift
     * down.
     */
    private void rebuildChunkIndex() {

        chunkIndex.clear();

        for (int i = 0; i < chunkOrder.size(); i++) {

            chunkIndex.put(
                    chunkOrder.get(i),
                    i
            );
        }
    }

    /**
     * Drops the unit entries registered for a chunk: with a recorded unit set it removes exactly
     * those ids; without one it scans unitToChunk for entries pointing at the chunk and removes
     * them from both maps.
     */
    private void removeChunkUnits(String chunkId) {

        Set<String> oldUnitIds = chunkUnits.remove(chunkId);

        if (null != oldUnitIds) {

            for (String unitId : oldUnitIds) {

                unitToChunk.remove(unitId);

                units.remove(unitId);
            }

            return;
        }

        Iterator<Map.Entry<String, String>> iterator =
                unitToChunk.entrySet().iterator();

        while (iterator.hasNext()) {

            Map.Entry<String, String> entry = iterator.next();

            if (TextUtils.equals(
                    chunkId,
                    entry.getValue()
            )) {

                units.remove(entry.getKey());

                iterator.remove();
            }
        }
    }

    /**
     * Resets all nine indexes, play times included, but leaves cacheDir set.
     */
    private void clearAll() {

        results.clear();

        unitToChunk.clear();

        units.clear();

        chunkUnits.clear();

        requests.clear();

        packetsByChunk.clear();

        chunkIndex.clear();

        chunkOrder.clear();

        playedTimes.clear();
    }

    public synchronized
    ChunkBatch getResult(String chunkId) {

        return results.get(chunkId);
    }

    public synchronized
    ChunkTask getRequest(String chunkId) {

        return requests.get(chunkId);
    }

    public synchronized
    String getChunkIdForUnit(String itemId) {

        return unitToChunk.get(itemId);
    }

    public synchronized
    ChunkTextUnit getUnit(String itemId) {

        return units.get(itemId);
    }

    /**
     * Returns the first ready packet of the unit's chunk whose range from getUnitStart() and
     * getUnitEnd() the unit reports as overlapping. Both the chunk's batch and request must be
     * present; an unknown unit returns null without a log entry.
     */
    public synchronized
    TtsChunk findPacketForUnit(String itemId) {

        String chunkId = unitToChunk.get(itemId);

        ChunkBatch batch = chunkId == null
                ? null
                : results.get(chunkId);

        ChunkTextUnit unit = units.get(itemId);

        ChunkTask request = chunkId == null
                ? null
                : requests.get(chunkId);

        if (null == batch || null == request) {

            ChunkEventLogger.logInfoChunkEvent(
                    "CHUNK_CACHE",
                    "FIND_PACKET_MISS",
                    "unitId=" + itemId
                            + ", chunkId=" + chunkId
                            + ", hasResult=" + (null != batch)
                            + ", hasRequest=" + (null != request)
            );

            return null;
        }

        if (null == unit) {

            return null;
        }

        // Packets are checked in batch order, which sortPackets keeps by unit start, so the
        // earliest overlapping ready packet is returned.
        for (TtsChunk packet : batch.getChunks()) {

            if (!unit.overlaps(
                    packet.getUnitStart(),
                    packet.getUnitEnd()
            )) {

                continue;
            }

            if (!isPacketReady(packet)) {

                continue;
            }

            ChunkEventLogger.logInfoChunkEvent(
                    "CHUNK_CACHE",
                    "FIND_PACKET_HIT",
                    "unitId=" + itemId
                            + ", chunkId=" + chunkId
                            + ", packetId=" + packet.getPacketId()
            );

            return packet;
        }

        ChunkEventLogger.logInfoChunkEvent(
                "CHUNK_CACHE",
                "FIND_PACKET_MISS",
                "unitId=" + itemId
                        + ", chunkId=" + chunkId
                        + ", reason=noIntersectReadyYet"
        );

        return null;
    }

    /**
     * Returns the first segment of the registered task for which ChunkTextUnit.overlaps reports
     * the range; hit and miss logs appear only with debug enabled.
     */
    public synchronized
    ChunkTextUnit findUnit(
            String chunkId,
            int exposedTextStart,
            int exposedTextEnd
    ) {

        ChunkTask batch = getRequest(chunkId);

        if (null == batch) {

            logIfEnabled(
                    "FIND_ITEM_MISS",
                    "chunkId=" + chunkId
                            + ", start=" + exposedTextStart
                            + ", end=" + exposedTextEnd
                            + ", reason=noRequest"
            );

            return null;
        }

        for (ChunkTextUnit unit : batch.getSegments()) {

            if (!unit.overlaps(
                    exposedTextStart,
                    exposedTextEnd
            )) {

                continue;
            }

            logIfEnabled(
                    "FIND_ITEM_HIT",
                    "chunkId=" + chunkId
                            + ", unitId=" + unit.getId()
                            + ", start=" + exposedTextStart
                            + ", end=" + exposedTextEnd
            );

            return unit;
        }

        logIfEnabled(
                "FIND_ITEM_MISS",
                "chunkId=" + chunkId
                        + ", start=" + exposedTextStart
                        + ", end=" + exposedTextEnd
                        + ", reason=noIntersect"
        );

        return null;
    }

    /**
     * Half-open containment: a unit spanning 0 to 5 matches offsets 0 to 4, and offset 5 falls to
     * the next unit.
     */
    public synchronized
    ChunkTextUnit findUnitAt(String chunkId, int exposedTextStart) {

        ChunkTask batch = getRequest(chunkId);

        if (null == batch) {

            return null;
        }

        for (ChunkTextUnit unit : batch.getSegments()) {

            if (unit.getStart() <= exposedTextStart
                    && exposedTextStart < unit.getEnd()) {

                return unit;
            }
        }

        return null;
    }

    /**
     * Public form of findReadyPacket looked up by chunk id: the first ready packet whose
     * getTextStart() equals order, or null.
     */
    public synchronized
    TtsChunk findPacket(
            String chunkId,
            int order
    ) {

        ChunkBatch batch = results.get(chunkId);

        if (null == batch) {

            return null;
        }

        for (TtsChunk packet : batch.getChunks()) {

            if (packet.getTextStart() != order) {

                continue;
            }

            if (!isPacketReady(packet)) {

                continue;
            }

            return packet;
        }

        return null;
    }

    /**
     * Looks at the chunk right after chunkId in chunkOrder and returns its ready packet with order
     * 1; null when chunkId is unknown or last, or when that packet is not ready yet.
     */
    public synchronized
    TtsChunk getFirstPacketOfNextChunk(String chunkId) {

        int pos = indexOfChunk(chunkId);

        if (pos < 0 || pos + 1 >= chunkOrder.size()) {

            return null;
        }

        String nextChunkId = chunkOrder.get(pos + 1);

        ChunkBatch batch = results.get(nextChunkId);

        return findReadyPacket(batch, 1);
    }

    /**
     * Union of the recorded unit ids of the given chunks; ids without a recorded set are skipped.
     */
    public synchronized
    Set<String> collectUnitsOfChunks(Set<String> chunkIds) {

        Set<String> result = new HashSet<>();

        if (null == chunkIds || chunkIds.isEmpty()) {

            return result;
        }

        for (String chunkId : chunkIds) {

            Set<String> ids = chunkUnits.get(chunkId);

            if (null == ids) {

                continue;
            }

            result.addAll(ids);
        }

        return result;
    }

    /**
     * Info logging gated by the config's debug flag; findUnit uses it.
     */
    private void logIfEnabled(
            String action,
            String detail
    ) {

        if (ChunkConfig.getInstance().isDebugEnabled()) {

            ChunkEventLogger.logInfoChunkEvent(
                    "CHUNK_CACHE",
                    action,
                    detail
            );
        }
    }

    /**
     * Result of getBufferedInfo; the constructor floors the byte count at 0 and turns a null id
     * into an empty string, and EMPTY is shared for the no-data case.
     */
    public static class BufferedInfo {

        static final BufferedInfo EMPTY
                = new BufferedInfo(0, "");

        private final long bufferedBytes;

        private final String packetId;

        BufferedInfo(
                long bufferedBytes,
                String packetId
        ) {

            this.bufferedBytes = Math.max(
                    0,
                    bufferedBytes
            );

            this.packetId = null == packetId
                    ? ""
                    : packetId;
        }

        public String getPacketId() {

            return packetId;
        }

        public long getBufferedBytes() {

            return bufferedBytes;
        }
    }

    /**
     * 按顺序连续的 packet 推进重试偏移和已完成的顺序号。
     */
    public RetryProgress getRetryProgress(String chunkId) {

        // A chunk with no saved packets has made no progress, which gives (0, 0).
        List<TtsChunk> packets = packetsByChunk.get(chunkId);

        if (null == packets || packets.isEmpty()) {

            return new RetryProgress(0, 0);
        }

        // Sorting a copy leaves the stored list in its unit-first order.
        List<TtsChunk> sorted = new ArrayList<>(packets);

        Collections.sort(
                sorted,
                (a, b) -> compareByIndex(a, b)
        );

        int retryOffset = 0;

        int orderOffset = 0;

        // Example: packets at orders 1, 2 and 4 with unit ends 10, 25 and 40 give (10, 1), then
        // (25, 2), then stop at 4 because 3 is missing, so the result is (25, 2); a first packet
        // whose order is not 1, or a duplicate order, also ends the walk.
        for (TtsChunk packet : sorted) {

            if (packet.getTextStart() != orderOffset + 1) {

                break;
            }

            retryOffset = Math.max(
                    retryOffset,
                    packet.getUnitEnd()
            );

            orderOffset = packet.getTextStart();
        }

        return new RetryProgress(
                retryOffset,
                orderOffset
        );
    }

    /**
     * retryOffset is the largest getUnitEnd() among the leading contiguous packets and orderOffset
     * is the last order number in that run; mapSsmlRange reads retryOffset, and createRetryRequest
     * reads both.
     */
    public static class RetryProgress {

        final int retryOffset;

        final int orderOffset;

        RetryProgress(
                int retryOffset,
                int orderOffset
        ) {

            this.retryOffset = retryOffset;

            this.orderOffset = orderOffset;
        }
    }


}
