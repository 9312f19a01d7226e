package callback;

/** Result of one log upload request (UploadCallback.upload). */
public interface UploadListener {
    void onSuccess();

    void onFailure(Exception error);
}
