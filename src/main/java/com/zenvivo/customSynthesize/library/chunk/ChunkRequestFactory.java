package com.zenvivo.customSynthesize.library.chunk;

/**
 * Builds the next request from the text source, starting at the given index and capped at the
 * given length.
 */
public interface ChunkRequestFactory {
    /**
     * 为切片创建即将发送的请求
     *
     * @param nextChunkStartIndex 下一个切片的开始下标
     * @param maxChunkLength      切片的最大长度
     */
    ChunkRequest createRequest(TextSource textSource, int nextChunkStartIndex, int maxChunkLength);
}
