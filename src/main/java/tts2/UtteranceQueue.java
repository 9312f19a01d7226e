/*
 * Holds pending utterances in a blocking deque, plus the one currently being processed, as a
 * lazily created singleton. Producers append to the back, or to the front for immediate speech.
 * The sender blocks in takeUtterance, which also records the taken item as processing for
 * TtsDataManager to read. An append is rejected when the utterance equals a queued or the
 * processing one, or when its audio file already exists.
 */
package tts2;

import com.zenvivo.customSynthesize.library.bean.Utterance;

import java.io.File;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;

import tts.TtsLog;

public class UtteranceQueue {

    /**
     * volatile lets the double-checked creation in getInstance publish a fully built instance.
     */
    private static volatile UtteranceQueue instance;
    private final BlockingDeque queue = new LinkedBlockingDeque<>();
    /**
     * Written by takeUtterance; cleared by reset, or by requeueFirst when the same utterance is
     * put back.
     */
    private Utterance processingUtterance;

    public static UtteranceQueue getInstance() {
        if (instance == null) {
            synchronized (UtteranceQueue.class) {
                if (instance == null) {
                    instance = new UtteranceQueue();
                }
            }
        }
        return instance;
    }

    public boolean appendUtterance(Utterance utterance, boolean isSpeakNow) {
        TtsLog.debug("appendSplitTextArray:ID:" + utterance.getUtteranceId() + ":" + utterance.getText());
        // TtsDataManager.initAudioDir must have run first, because the existence check below uses
        // this result and getAudioFile returns null until then.
        File audioFile = TtsDataManager.getInstance().getAudioFile(utterance.getUtteranceId());
        if (queue.contains(utterance)) {
            TtsLog.error("appendSplitTextArray:ID fail:" + utterance.getUtteranceId() + " already exists, by in mUtteranceQueue");
            return false;
        }
        if (utterance.equals(processingUtterance)) {
            TtsLog.error("appendSplitTextArray:ID fail:" + utterance.getUtteranceId() + " already exists, by is equal to processingUtterance");
            return false;
        }
        if (audioFile.exists()) {
            TtsLog.error("appendSplitTextArray:ID fail:" + utterance.getUtteranceId() + " already exists, by audioFile exists");
            return false;
        }
        // isSpeakNow puts the utterance ahead of everything already queued, so it is the next one
        // taken.
        if (isSpeakNow) {
            queue.offerFirst(utterance);
        } else {
            queue.offer(utterance);
        }
        TtsLog.debug("appendSplitTextArray:success:" + queue.size());
        return true;
    }

    public Utterance getProcessingUtterance() {
        return processingUtterance;
    }

    public void requeueFirst(Utterance utterance) {
        // Putting the processing utterance back at the front clears the processing marker, so it
        // will be taken again next.
        if (utterance.equals(processingUtterance)) {
            processingUtterance = null;
        }
        queue.offerFirst(utterance);
    }

    public boolean isEmpty(){
        return queue.isEmpty();
    }

    public void reset() {
        TtsLog.debug("SendTextManager reset");
        processingUtterance = null;
        queue.clear();
        TtsLog.debug("SendTextManager success");
    }

    public Utterance takeUtterance() throws InterruptedException {
        TtsLog.debug("takeUtteranceBlocking:startTake:");
        processingUtterance = (Utterance) queue.take();
        TtsLog.debug("takeUtteranceBlocking:success:" + processingUtterance.getUtteranceId());
        return  processingUtterance;
    }

}
