package callback

import com.zenvivo.customSynthesize.library.bean.Utterance
import com.zenvivo.customSynthesize.library.chunk.ChunkMeta
import com.zenvivo.customSynthesize.library.chunk.ChunkPacketStartEvent
import com.zenvivo.customSynthesize.library.chunk.ChunkPlaybackBufferEvent

/**
 * Listener of a chunk synthesis session (ChunkSessionProxy / PlayerController). Written from its
 * callers: the SDK's listener appears under several names in the tree (de.ProgressScope,
 * speech.ProgressScope, ttscallback.ProgressScope); this is the one they all point at.
 * Every event is optional for a listener.
 */
interface ChunkSessionCallback {
    fun onSpeakStart(utteranceId: String?) {}
    fun onSpeakBufferingStart() {}
    fun onSpeakBufferingEnd() {}
    fun onSpeakPause() {}
    fun onSpeakResume() {}
    fun onSpeakFinish() {}
    fun onSpeakStop() {}
    fun onChunkAudioFileReady(filePath: String?) {}
    fun onChunkPacketStart(event: ChunkPacketStartEvent) {}
    fun onChunkPlaybackBufferChanged(event: ChunkPlaybackBufferEvent) {}
    fun onChunkTokenReceived(event: ChunkMeta) {}
    fun onSpeakError(code: Int, msg: String?, processingUtterance: Utterance?) {}
    fun onChunkFailed(chunkId: String, code: Int, msg: String) {}
    fun onChunkCycleFailed(failureId: Long, chunkId: String, code: Int, message: String) {}
    fun onChunkTransportReady(chunkId: String) {}
}
