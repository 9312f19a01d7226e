/*
 * Carries one synthesis job: its id, the text in original and normalized forms, the text units to
 * speak, the mode, options, priority and voice, plus progress that changes while the job runs.
 * Inputs are final and get their defaults in the full constructor, which both shorter constructors
 * call. State, processed count, current packet id and current index are the only mutable fields;
 * they are set through plain setters with no synchronization.
 */
package com.zenvivo.customSynthesize.library.chunk;

import com.zenvivo.customSynthesize.library.bean.VoiceBean;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class ChunkTask {
    private final String taskId;
    private final String text;
    private final String originalText;
    private final String normalizedText;
    private final List<ChunkTextUnit> segments;
    private final InputMode inputMode;
    private final Map<String, String> options;
    private final int priority;
    private final VoiceBean voice;
    /**
     * Every new task starts as PENDING; currentPacketId stays null and currentIndex stays 0 until
     * they are set.
     */
    private ChunkState state = ChunkState.PENDING;
    private final int totalChunks;
    private final int chunkCount;
    private int processedCount;
    private String currentPacketId;
    private int currentIndex;

    public ChunkTask(String taskId, String text, List<ChunkTextUnit> segments, int priority, VoiceBean voice) {
        // Uses the text as both original and normalized text, with plain-text mode, no options and
        // zero for all three counters.
        this(taskId, text, text, segments, InputMode.PLAIN_TEXT, Collections.emptyMap(),
            priority, voice, text, 0, 0, 0);
    }

    public ChunkTask(String taskId, String text, List<ChunkTextUnit> segments, int priority, VoiceBean voice,
                     String normalizedText, int totalChunks, int chunkCount, int processedCount) {
        // Takes the normalized text and counters from the caller; the original text still equals
        // text.
        this(taskId, text, text, segments, InputMode.PLAIN_TEXT, Collections.emptyMap(),
            priority, voice, normalizedText, totalChunks, chunkCount, processedCount);
    }

    public ChunkTask(String taskId,
                     String text,
                     String originalText,
                     List<ChunkTextUnit> segments,
                     InputMode inputMode,
                     Map<String, String> options,
                     int priority,
                     VoiceBean voice,
                     String normalizedText,
                     int totalChunks,
                     int chunkCount,
                     int processedCount) {
        this.taskId = taskId;
        // Defaults chain off the already-normalised text: a null text becomes empty, and a null
        // original or normalized text then copies that empty string.
        this.text = text == null ? "" : text;
        this.originalText = originalText == null ? this.text : originalText;
        this.normalizedText = normalizedText == null ? this.text : normalizedText;
        // Segments are copied into an unmodifiable list, so a null list throws and later edits by
        // the caller are not seen.
        this.segments = Collections.unmodifiableList(new ArrayList<>(segments));
        this.inputMode = inputMode == null ? InputMode.PLAIN_TEXT : inputMode;
        // Unlike segments, options are wrapped without copying, so changes the caller makes to its
        // map still show through getOptions.
        this.options = options == null ? Collections.emptyMap() : Collections.unmodifiableMap(options);
        this.priority = priority;
        this.voice = voice;
        // Counters clamp at zero, so a totalChunks of -1 is stored as 0.
        this.totalChunks = Math.max(0, totalChunks);
        this.chunkCount = Math.max(0, chunkCount);
        this.processedCount = Math.max(0, processedCount);
    }

    public String getTaskId() {
        return taskId;
    }

    public String getText() {
        return text;
    }

    public InputMode getInputMode() {
        return inputMode;
    }

    public List<ChunkTextUnit> getSegments() {
        return segments;
    }

    public String getCurrentPacketId() {
        return currentPacketId;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public Map<String, String> getOptions() {
        return options;
    }

    public int getChunkCount() {
        return chunkCount;
    }

    public int getPriority() {
        return priority;
    }

    public int getProcessedCount() {
        return processedCount;
    }

    /**
     * Increments with no upper bound, so processedCount can pass totalChunks or chunkCount if this
     * is called too often.
     */
    public void incrementProcessedCount() {
        processedCount++;
    }

    public String getNormalizedText() {
        return normalizedText;
    }

    public void setCurrentPacketId(String currentPacketId) {
        this.currentPacketId = currentPacketId;
    }

    public void setCurrentIndex(int currentIndex) {
        this.currentIndex = currentIndex;
    }

    public ChunkState getState() {
        return state;
    }

    public void setState(ChunkState state) {
        this.state = state;
    }

    public int getTotalChunks() {
        return totalChunks;
    }

    public String getOriginalText() {
        return originalText;
    }

    public VoiceBean getVoice() {
        return voice;
    }
}
