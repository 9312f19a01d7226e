package synthesis;

import com.zenvivo.customSynthesize.library.bean.Timestamp;
import com.zenvivo.customSynthesize.library.bean.Utterance;

import tts2.TtsJsonUtils;

/**
 * One packet of a synthesis result: its order among the packets of the utterance, whether it is
 * the last one, the text it covers, its word-timestamp label (JSON) and the audio bytes.
 */
public class SynthesisPacket {
    private final int totalCount;
    private final int order;
    private final boolean isFinal;
    private final String textContent;
    private final String textLabel;
    private final byte[] data;
    private final Utterance utterance;
    private Timestamp[] children;

    public SynthesisPacket(int totalCount, int order, boolean isFinal, String textContent, String textLabel,
                           byte[] data, Utterance utterance) {
        this.totalCount = totalCount;
        this.order = order;
        this.isFinal = isFinal;
        this.textContent = textContent;
        this.textLabel = textLabel;
        this.data = data;
        this.utterance = utterance;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public int getOrder() {
        return order;
    }

    public boolean isFinal() {
        return isFinal;
    }

    public String getTextContent() {
        return textContent;
    }

    public String getTextLabel() {
        return textLabel;
    }

    public byte[] getData() {
        return data;
    }

    public Utterance getUtterance() {
        return utterance;
    }

    /** The utterance id (the key packets are logged under). */
    public String getId() {
        return utterance == null ? null : utterance.getUtteranceId();
    }

    /** Word timestamps of this packet, parsed once from its label; empty without a label. */
    public synchronized Timestamp[] getChildren() {
        if (children == null) {
            Timestamp[] parsed = textLabel == null || textLabel.isEmpty() ? null : TtsJsonUtils.parseTimestamps(textLabel);
            children = parsed == null ? new Timestamp[0] : parsed;
        }
        return children;
    }

    public Timestamp[] getSingleWordTimestampArray() {
        return getChildren();
    }

    @Override
    public String toString() {
        return "SynthesisPacket{id=" + getId() + ", order=" + order + "/" + totalCount + ", final=" + isFinal
                + ", bytes=" + (data == null ? 0 : data.length) + "}";
    }
}
