package playback;

/** Result of handing text to the speech SDK ahead of playback (prepare / append). */
public interface SynthesisCallback {
    /** The utterance was queued for synthesis. */
    void onSuccess(String utteranceId);

    /** The utterance is already queued, being processed, or its audio exists. */
    void onFailure(String utteranceId);

    void onError(String utteranceId, int code, String message);
}
