/*
 * Adapts ChunkSocketClient's callbacks to three caller-supplied hooks for a chunk synthesis run.
 * Each session owns its own client, created with the session, and stop delegates to it.
 */
package com.zenvivo.customSynthesize.library.chunk;

public class ChunkSynthesizeSession {
    private final ChunkSocketClient socketClient = new ChunkSocketClient();

    public interface ChunkListener {
        void onChunk(ChunkTask task, TtsChunk chunk);
    }

    public interface ChunkErrorListener {
        void onError(ChunkTask task, int code, String message);
    }

    public void start(ChunkTask task,
                      ChunkListener listener,
                      ChunkErrorListener errorListener,
                      Runnable onComplete) {
        // Packets go to listener, readiness runs onComplete, and errors go to errorListener; any
        // hook may be null and is then skipped.
        socketClient.requestChunk(task, new ChunkSocketClient.ChunkListener() {
            @Override
            public void onPacket(ChunkTask task, TtsChunk chunk) {
                if (listener != null) {
                    listener.onChunk(task, chunk);
                }
            }

            @Override
            public void onReady(ChunkTask task, ChunkBatch chunkBatch) {
                if (onComplete != null) {
                    onComplete.run();
                }
            }

            @Override
            public void onError(ChunkTask task, int code, String message) {
                if (errorListener != null) {
                    errorListener.onError(task, code, message);
                }
            }
        });
    }

    public void stop() {
        socketClient.stop();
    }
}
