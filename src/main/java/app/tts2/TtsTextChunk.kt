package app.tts2

import org.readium.r2.shared.publication.Locator

/**
 * 朗读文本块
 *
 * @param id 文本块标识
 * @param text 文本内容
 * @param locator 在出版物中的定位
 * @param chapterIndex 章节索引
 * @param chapterPosStart 在章节文本中的起始位置
 * @param chapterPosEnd 在章节文本中的结束位置
 */
data class TtsTextChunk(
    val id: String,
    val text: String,
    val locator: Locator,
    val chapterIndex: Int,
    val chapterPosStart: Int,
    val chapterPosEnd: Int,
)
