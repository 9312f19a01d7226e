/*
 * An immutable pair of a server error and its utterance, handed to SpeakListener.onTtsServerError.
 */
package synthesis;

import com.zenvivo.customSynthesize.library.bean.Utterance;

import model.ErrorBean;

/** A server-side synthesis error and the utterance it belongs to. */
public class SynthesisError {
    private final ErrorBean errorInfo;
    private final Utterance utterance;

    public SynthesisError(ErrorBean errorInfo, Utterance utterance) {
        this.errorInfo = errorInfo;
        this.utterance = utterance;
    }

    public ErrorBean getErrorInfo() {
        return errorInfo;
    }

    public Utterance getUtterance() {
        return utterance;
    }

    @Override
    public String toString() {
        // Prints only the utterance id, and tolerates a null utterance.
        return "SynthesisError{" + errorInfo + ", utterance=" + (utterance == null ? null : utterance.getUtteranceId()) + "}";
    }
}
