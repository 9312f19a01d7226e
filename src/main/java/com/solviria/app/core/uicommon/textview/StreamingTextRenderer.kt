/*
 * Shows streamed text a few characters at a time. addChunk queues each chunk in an unbounded
 * channel and starts one consumer on the main dispatcher if none is running, and that consumer
 * appends chunks in order with a pause after each step. stop halts typing and cancels the
 * consumer; reset also empties the queue and the text so later chunks start fresh.
 */
package com.solviria.app.core.uicommon.textview

import android.widget.TextView
import com.solviria.app.core.extensions.autoScrollToBottom
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 文本渲染器
 */
class StreamingTextRenderer(
    private val textView: TextView,
    private val scope: CoroutineScope,
    private val typingDelay: Long = 30L,  // 添加延迟，文字展示速度
    private val shortChunkThreshold: Int = Int.MAX_VALUE,  // 超过此长度的块直接添加，不逐字展示
    private val charsPerStep: Int = 2  // 每次追加的字符数
) {

    private val chunkChannel = Channel<String>(capacity = Channel.UNLIMITED)  // 文字填入
    private var job: Job? = null
    private var stopped = false

    private suspend fun appendChunkWithEffect(chunk: String) {
        // The default threshold of Int.MAX_VALUE means every chunk is typed out step by step.
        if (chunk.length > shortChunkThreshold) {  // 块文字过长直接加载
            textView.append(chunk)
            textView.autoScrollToBottom()
            return
        }

        var i = 0
        while (i < chunk.length && !stopped) {
            // With charsPerStep 2, "hello" is appended as "he", "ll" and "o", which takes three
            // delays.
            val next = (charsPerStep + i).coerceAtMost(chunk.length)
            textView.append(chunk.substring(i, next))
            textView.autoScrollToBottom()
            delay(typingDelay)
            i = next
        }
    }

    private fun startRendering() {
        job = scope.launch(Dispatchers.Main) {
            try {
                for (chunk in chunkChannel) {
                    if (stopped) break
                    appendChunkWithEffect(chunk)
                }
            } catch (_: CancellationException) {
                // Expected when stopped
            }
        }
    }

    fun addChunk(chunk: String) {
        scope.launch {
            chunkChannel.send(chunk)
            // Checked after send so that a consumer which has finished or been stopped is
            // restarted for this chunk.
            if (job?.isActive != true) startRendering()
        }
    }

    fun stop() {
        stopped = true
        job?.cancel()
        job = null
    }

    fun reset() {
        stop()
        textView.text = ""
        // Drains chunks queued before the reset so they are never shown.
        while (!chunkChannel.isEmpty) {
            chunkChannel.tryReceive()
        }
        stopped = false
    }
}
