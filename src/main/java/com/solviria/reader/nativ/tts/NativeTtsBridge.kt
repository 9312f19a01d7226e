package com.solviria.reader.nativ.tts

import app.tts2.TtsTextChunk
import com.solviria.reader.nativ.codec.NativeLocatorCodec
import metrics.DecodeMetrics
import org.readium.r2.shared.publication.Locator

/**
 * TTS 桥接占位：与 [NativeLocatorCodec] 复用 epub range 解码逻辑。
 *
 * 接口约定：
 *  - [fetchUpcomingText] 给定当前文档的 base locator，最多取 [maxChunks] 个文本块
 *  - [highlightPlayingRange] 在阅读器上为 TTS 高亮一段
 *  - [stopHighlight] 释放高亮
 *
 * 当前仅暴露空壳接口。
 */
class NativeTtsBridge(
  private val codec: NativeLocatorCodec,
  private val metrics: DecodeMetrics? = null
) {

  /**
   * Returns an empty list when the codec cannot decode the locator; a locator that decodes also
   * yields an empty list for now, and maxChunks is not yet applied.
   */
  suspend fun fetchUpcomingText(from: Locator, maxChunks: Int = 16): List<TtsTextChunk> {
    // 占位：复用 codec 校验入参合法性
    val (start, end) = codec.decode(from) ?: return emptyList()
    return emptyList()
  }

  fun highlightPlayingRange(chunk: TtsTextChunk) {
    // 占位：暂不处理
  }

  fun stopHighlight() { }

  /** 调用方在 decode 失败时上报到 metrics */
  fun recordTtsChunkDecodeFail(chunkId: String) {
    // With no metrics sink supplied, the failure is dropped without any error.
    metrics?.recordChunkFailure(chunkId)
  }
}
