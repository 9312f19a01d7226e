/*
 * Builds one synthesis chunk from the front of a queue of input units. assemble walks the units in
 * order and looks up the first usable unit's batch and TextSource through ChunkSendTextManager. It
 * collects units while they stay in that batch and, for plain text, until a length target from
 * ChunkConfig is met; until then it returns null unless a flush is forced. The collected texts are
 * joined into a ChunkTask with per-unit offsets, the voice passed through VoiceBean.copy, and the
 * batch's mode and attributes.
 */
package com.zenvivo.customSynthesize.library.chunk;

import android.text.TextUtils;

import com.zenvivo.customSynthesize.library.bean.VoiceBean;

import com.zenvivo.customSynthesize.library.config.ChunkConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

public class ChunkAssembler {
    /**
     * Sequence for fallback chunk ids, starting at 1 and shared by all calls on this instance;
     * being atomic, it keeps ids distinct across threads.
     */
    private final AtomicInteger idCounter = new AtomicInteger(1);

    /**
     * Prefers the batch id that ChunkSendTextManager maps the unit's getText value to, so a chunk
     * takes its batch's id. Otherwise it builds an id such as chunk-000001-<random UUID>, with the
     * counter zero-padded to six digits.
     */
    private String newChunkId(ChunkInput chunkInput) {
        String batchId = chunkInput == null ? "" : ChunkSendTextManager.getInstance().getBatchIdOfUnit(chunkInput.getText());
        if (!TextUtils.isEmpty(batchId)) {
            return batchId;
        }
        return String.format(Locale.US, "chunk-%06d-%s", idCounter.getAndIncrement(), UUID.randomUUID());
    }

    /***
     * 从源文本单元组装 chunk；未达到目标长度且非强制时返回 null
     */
    public ChunkTask assemble(List<ChunkInput> sourceUnits, VoiceBean voice, boolean forceFlush) {
        if (sourceUnits == null || sourceUnits.isEmpty()) {
            ChunkEventLogger.logDebugEvent("ASSEMBLE_SKIP", "empty source force=" + forceFlush);
            return null;
        }
        ChunkEventLogger.logInfoEvent(
                "ASSEMBLE_BEGIN",
                "sourceSize=" + sourceUnits.size()
                        + ", force=" + forceFlush
                        + ", targetChars=" + ChunkConfig.getInstance().getTargetChars()
                        + ", targetWords=" + ChunkConfig.getInstance().getTargetWords()
        );
        List<ChunkInput> selected = new ArrayList<>();
        int chars = 0;
        int words = 0;
        boolean chinese = false;
        ChunkInput firstUnit = null;
        String targetBatchId = null;
        TextSource targetSource = null;
        for (ChunkInput unit : sourceUnits) {
            // Skips null units and units whose getLanguage value is blank. getLanguage carries the
            // text that is measured and joined, while getText is the key for the batch lookup and
            // the unit id.
            if (unit == null || TextUtils.isEmpty(unit.getLanguage().trim())) {
                continue;
            }
            if (firstUnit == null) {
                targetBatchId = ChunkSendTextManager.getInstance().getBatchIdOfUnit(unit.getText());
                targetSource = ChunkSendTextManager.getInstance().getBatch(targetBatchId);
                firstUnit = unit;
            }
            String batchId = ChunkSendTextManager.getInstance().getBatchIdOfUnit(unit.getText());
            // A unit from another batch ends the chunk, so one chunk never mixes batches. If the
            // first unit has no batch id, this check is off and units from any batch are taken.
            if (!TextUtils.isEmpty(targetBatchId) && !targetBatchId.equals(batchId)) {
                break;
            }
            String text = unit.getLanguage();
            chars += text.length();
            words += countWords(text);
            // Once any unit contains a CJK ideograph, the whole chunk is measured in characters,
            // including units added before it.
            chinese = chinese || containsChinese(text);
            selected.add(unit);
            // SSML batches are not cut by length, so every consecutive unit of the batch is taken.
            if (targetSource == null || targetSource.getMode() != InputMode.SSML) {
                if (reachedTarget(chinese, chars, words)) {
                    break;
                }
            }
        }
        if (selected.isEmpty()) {
            ChunkEventLogger.logInfoEvent("ASSEMBLE_SKIP", "no valid text unit");
            return null;
        }
        if (firstUnit == null) {
            ChunkEventLogger.logInfoEvent("ASSEMBLE_SKIP", "no valid first text unit");
            return null;
        }
        InputMode inputMode = targetSource == null ? InputMode.PLAIN_TEXT : targetSource.getMode();
        // For plain text, an unmet target means waiting for more input. For example, targetWords
        // 20 with 12 words collected returns null unless forceFlush is set. SSML chunks are always
        // emitted.
        if (inputMode != InputMode.SSML && !forceFlush && !reachedTarget(chinese, chars, words)) {
            ChunkEventLogger.logInfoEvent("ASSEMBLE_WAIT", "selected=" + selected.size() + ", chars=" + chars + ", words=" + words + ", chinese=" + chinese);
            return null;
        }
        List<ChunkTextUnit> snapshot = new ArrayList<>();
        StringBuilder text = new StringBuilder();
        // Offsets are half-open ranges into the joined text: units "Hello " and "world" get [0,6)
        // and [6,11), with index 0 and 1.
        for (int i = 0; i < selected.size(); i++) {
            ChunkInput unit = selected.get(i);
            int start = text.length();
            text.append(unit.getLanguage());
            snapshot.add(new ChunkTextUnit(unit.getText(), unit.getLanguage(), start, text.length(), i));
        }
        // For SSML, the full text is the batch's SSML document. If there is no source, or its SSML
        // is empty, the check below falls back to the joined unit text.
        String fullText = inputMode == InputMode.SSML
                ? (targetSource == null ? "" : targetSource.getSsml())
                : text.toString();
        if (TextUtils.isEmpty(fullText)) {
            fullText = text.toString();
        }
        VoiceBean voiceCopy = VoiceBean.copy(voice);
        Map<String, String> attributes = targetSource == null ? Collections.emptyMap() : targetSource.getAttributes();
        ChunkTask task = new ChunkTask(
                newChunkId(firstUnit),
                text.toString(),
                fullText,
                snapshot,
                inputMode,
                attributes,
                0,
                voiceCopy,
                text.toString(),
                0,
                0,
                0
        );
        ChunkEventLogger.logWarnEvent(
                "ASSEMBLE_DONE",
                "chunkId=" + task.getTaskId()
                        + ", units=" + snapshot.size()
                        + ", chars=" + text.length()
                        + ", inputMode=" + inputMode
                        + ", firstUnit=" + snapshot.get(0).getId()
                        + ", lastUnit=" + snapshot.get(snapshot.size() - 1).getId()
        );
        return task;
    }

    /***
     * 是否达到目标长度：含中文按字符数，否则按单词数
     */
    private boolean reachedTarget(boolean chinese, int chars, int words) {
        ChunkConfig config = ChunkConfig.getInstance();
        // Example: with Chinese present and targetChars 100, a count of 100 characters reaches the
        // target. Without Chinese, only the word count against targetWords matters, however long
        // the words are.
        return chinese ? chars >= config.getTargetChars() : words >= config.getTargetWords();
    }

    /***
     * 是否包含中文字符
     */
    private boolean containsChinese(String text) {
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            // Checks only the CJK Unified Ideographs block U+4E00 to U+9FFF; other CJK blocks and
            // CJK punctuation do not switch the chunk to character counting.
            if (ch >= 0x4E00 && ch <= 0x9FFF) {
                return true;
            }
        }
        return false;
    }

    private int countWords(String text) {
        String value = text == null ? "" : text.trim();
        if (value.isEmpty()) {
            return 0;
        }
        // Counts runs of non-whitespace: "  a  b " trims to "a  b" and splits into 2. Chinese text
        // without spaces counts as one word, which is why character counting is used for it.
        return value.split("\\s+").length;
    }

}
