/*
 * Keeps the reading state of a Legado TXT view across configuration changes and passes Readium
 * navigator calls on to the shared ReadBook model. initData must run first. It applies the initial
 * settings, moves the book's current chapter and position to the initial locator, hands the
 * document to ReadBook and loads content. Settings go to LegadoTxtSettingsApplier, in full on the
 * first call and as a diff afterwards. Decorations are stored per group as id-keyed snapshots and
 * turned into ReadBook removals and additions. The locator methods turn a touch or a chapter
 * offset into a Locator that spans one whole sentence.
 */
package org.readium.adapter.txtlegado.navigator

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.jeremyliao.liveeventbus.LiveEventBus
import org.readium.adapter.txtlegado.navigator.FontFamilyEntry
import org.readium.r2.navigator.input.InputListener
import interaction.SentenceMatch
import touch.TouchInfo
import kotlinx.serialization.json.Json
import kotlin.math.abs
import kotlin.reflect.KClass
import app.text.AppLog
import org.readium.adapter.txtlegado.document.LegadoTxtDocument
import com.solviria.reader.nativ.legado.model.ReadBook
import org.readium.adapter.txtlegado.navigator.legado.model.TextDecoration
import org.readium.adapter.txtlegado.navigator.legado.model.toTextDecoration
import com.solviria.reader.nativ.legado.ui.book.read.page.entities.TextChapter
import com.solviria.reader.nativ.legado.ui.book.read.page.entities.TextPage
import com.solviria.reader.nativ.legado.ui.book.read.page.entities.TextPos
import org.readium.r2.navigator.Decoration
import org.readium.r2.navigator.DecorableNavigator
import org.readium.r2.navigator.Navigator
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.Publication
import org.readium.r2.shared.publication.txt.TxtDocumentLocator
import org.readium.r2.shared.publication.txt.TxtDocumentRangeLocator
import org.readium.r2.shared.publication.txt.toLocator
import org.readium.r2.shared.util.tokenizer.TextUnit
import tokenizer.TextUnitTokenizer

/**
 * 阅读器的 ViewModel，保存阅读数据与装饰状态，避免配置变化时丢失数据。
 */
class LegadoTxtViewModel(
    application: Application,
    private val publication: Publication,
    private val legadoDocument: LegadoTxtDocument,
    private val initialTxtDocumentLocator: TxtDocumentLocator? = null,
    private var fontFamilies: List<FontFamilyEntry>,
    private val initialSettings: LegadoTxtSettings,
    private val navigatorListener: Navigator.Listener? = null,
    private val inputListener: InputListener? = null,
    private val applicationContext: Context? = null,
) : AndroidViewModel(application) {

    /**
     * Set only as the last step of initData, so it stays false if anything before it throws.
     */
    private var initialized: Boolean = false

    /**
     * Null until the first applySettings call. onSettingsChange uses that null to choose a full
     * apply over a diff.
     */
    private var settings: LegadoTxtSettings? = null

    /**
     * Listeners per decoration group. Removing a listener keeps the group key, possibly with an
     * empty list.
     */
    private val groupListeners = mutableMapOf<String, List<DecorableNavigator.Listener>>()

    // 全量记录当前生效的装饰 `group -> (id -> decoration)`
    private val groupDecorations: MutableMap<String, Map<String, TextDecoration>> = mutableMapOf()

    /**
     * Settings are applied before the document is handed to ReadBook. When an initial locator
     * exists, its chapterIndex and charOffsetInChapter are written into the book before
     * setDocument and loadContent. Without one, the book's stored position is left as it is.
     */
    fun initData() {
        AppLog.info("initData")

        this.initSettings(this.initialSettings)

        this.initialTxtDocumentLocator?.let { txtDocumentLocator ->
            txtDocumentLocator.chapterIndex.let { chapterIndex ->
                txtDocumentLocator.charOffsetInChapter.let { posOffset ->
                AppLog.info("initData: durChapterIndex=$chapterIndex, durChapterPos=$posOffset")
                legadoDocument.bookData.book.run {
                    durChapterIndex = chapterIndex
                    durChapterPos = posOffset
                }
            }
        }
        }
        ReadBook.setDocument(this.legadoDocument)
        ReadBook.loadContent(true)

        this.initialized = true
    }

    fun isInitialized() = this.initialized


    /**
     * Context and fonts are pushed to the applier first. When called from initData, settings is
     * still null, so applySettings performs a full apply.
     */
    private fun initSettings(newSettings: LegadoTxtSettings) {
        AppLog.debug("initSettings")
        LegadoTxtSettingsApplier.setAppContext(applicationContext)
        LegadoTxtSettingsApplier.setFonts(fontFamilies)
        applySettings(newSettings)
    }

    /**
     * Compares against the stored settings before replacing them, so the next call diffs against
     * these. Example: the first call passes null as old and triggers a full apply. A second call
     * passes the first settings to applyDiff.
     */
    fun applySettings(newSettings: LegadoTxtSettings) {
        AppLog.debug("applySettings: newSettings=" + Json.Default.encodeToString(LegadoTxtSettings.serializer(), newSettings))

        onSettingsChange(settings, newSettings)
        this.settings = newSettings
    }


    private fun onSettingsChange(old: LegadoTxtSettings?, new: LegadoTxtSettings) {
        AppLog.debug("onSettingsChange")

        if (old == null) {
            LegadoTxtSettingsApplier.applySettings(new)
        } else {
            LegadoTxtSettingsApplier.applyDiff(old, new)
        }
    }

    /**
     * Appends without checking for duplicates, so adding the same listener twice keeps two entries
     * for that group.
     */
    fun addDecorationListener(group: String, listener: DecorableNavigator.Listener) {
        this.groupListeners[group] = this.groupListeners[group].orEmpty() + listener
    }

    /**
     * Removes every copy of the listener from every group.
     */
    fun removeDecorationListener(listener: DecorableNavigator.Listener) {
        for ((group, listeners) in this.groupListeners) {
            this.groupListeners[group] = listeners.filter { it != listener }
        }
    }

    /**
     * The KClass is compared by equality, so only Decoration.Style.Highlight itself matches.
     */
    fun <T : Decoration.Style> isHighlightStyle(style: KClass<T>) = style == Decoration.Style.Highlight::class

    /**
     * Treats the given decorations as the complete set for the group, so anything applied earlier
     * but now absent is removed. Non-highlight decorations are dropped before the diff. Duplicate
     * ids collapse to the last one through associateBy. Example: old {a, b} and new {b', c}, with
     * b' differing from b, give remove a, update b (remove old b, add b') and add c. An unchanged
     * b causes no ReadBook call.
     */
    fun applyDecorations(decorations: List<Decoration>, group: String) {
        // 1. 过滤出当前需要处理的新装饰（已转换为 TextDecoration）
        val newDecorations: List<TextDecoration> = decorations
            .filter { this.isHighlightStyle(it.style::class) }
            .map { it.toTextDecoration(group) }

        // 新装饰 id -> TextDecoration
        val newDecorationsById = newDecorations.associateBy { it.id }

        // 2. 获取上一次该 group 的全量快照
        val oldDecorationsById: Map<String, TextDecoration> = this.groupDecorations[group] ?: mutableMapOf()

        // 3. 精准比对
        val toRemove = mutableMapOf<String, TextDecoration>()
        for ((key, value) in oldDecorationsById) {
            if (key !in newDecorationsById.keys) toRemove[key] = value
        }
        // Only ids present in both snapshots with an unequal TextDecoration count as updates.
        val toUpdate = mutableMapOf<String, TextDecoration>()
        for ((key, value) in newDecorationsById) {
            val oldDecoration = oldDecorationsById[key]
            if (oldDecoration != null && oldDecoration != value) toUpdate[key] = value
        }
        val toAdd = mutableMapOf<String, TextDecoration>()
        for ((key, value) in newDecorationsById) {
            if (key !in oldDecorationsById.keys) toAdd[key] = value
        }
        
        // 先移除旧装饰
        toRemove.values.forEach { ReadBook.removeDecoration(it) }
        // An update is a removal of the old instance followed by an addition of the new one. Every
        // removal runs before any addition.
        toUpdate.values.forEach { oldDecorationsById[it.id]?.let { old -> ReadBook.removeDecoration(old) } }

        // 再添加新装饰
        toAdd.values.forEach { ReadBook.addDecoration(it) }
        toUpdate.values.forEach { ReadBook.addDecoration(it) }

        // 通知刷新
        LiveEventBus.get<ArrayList<Int>>("upConfig").post(arrayListOf(6))

        // 4. 保存当前全量快照
        this.groupDecorations[group] = newDecorationsById.toMap()
    }

    /**
     * 根据触摸信息生成点击位置所在句子的 Locator
     */
    fun getClickLocator(currentChapter: TextChapter, touchInfo: TouchInfo): Locator? {
        // A touch without a resolved page or position yields null. Unlike the default of
        // getLocatorAt, a sentence cut at the page start is allowed here, so a tap on it selects
        // that sentence.
        val textPage = touchInfo.textPage
        if (textPage == null) {
            AppLog.warn("getClickLocator: textPage is null")
            return null
        }
        val textPos = touchInfo.textPos
        if (textPos == null) {
            AppLog.warn("getClickLocator: textPos is null")
            return null
        }

        return this.getLocatorAt(currentChapter, textPage, textPos, excludeInCompleteSentence = false)
    }

    /**
     * Tokenizes the whole chapter text from getNeedReadAloud, so sentence ranges and offsets are
     * chapter-relative. pageRangeInChapter only matters for skipping a sentence cut at the page
     * start, and the default range starting at 0 turns that skip off. Returns null for empty
     * chapter text, or when toLocator gives null.
     */
    fun getNearestSentenceLocator(
        currentChapter: TextChapter,
        charOffsetInChapter: Int,
        pageRangeInChapter: IntRange = 0..Int.MAX_VALUE,
        excludeInCompleteSentence: Boolean = true,
    ): Locator? {
        val chapterText = currentChapter.getNeedReadAloud(0, false, 0)
        val chapterTextLength = chapterText.length
        if (chapterTextLength == 0) {
            AppLog.warn("getNearestSentenceLocator: chapterText is empty")
            return null
        }

        // Example: for a 50-character chapter, an offset of -3 becomes 0 and 80 becomes 49.
        val clampedOffset = (charOffsetInChapter).coerceIn(0, (chapterText.length - 1).coerceAtLeast(0))

        val result = this.findNearestSentence(
            chapterText,
            pageRangeInChapter,
            clampedOffset,
            excludeInCompleteSentence,
        )

        val sentenceRange = result.range
        val chapterIndex = currentChapter.position

        AppLog.debug("getNearestSentenceLocator: found sentenceRange=[${sentenceRange.first}, ${sentenceRange.last}], subString sentenceText='${result.text.take(100)}', chapterIndex=$chapterIndex")

        // Example: an inclusive sentence range [10, 24] yields start 10 and end 25.
        return TxtDocumentRangeLocator(
                chapterIndex,
                sentenceRange.first,
                sentenceRange.last + 1, // endPos in Locator is exclusive
                result.text,
            ).toLocator(
            publication,
        ).also {
            AppLog.info("getNearestSentenceLocator: generated locator=${it?.toJSON()}")
        }
    }

    /**
     * Adds the page's chapterStartPosition to the position found from line and column. For
     * example, a start of 1200 and an in-page position of 35 give 1235. The page's chapterRange
     * then drives the skip of a sentence cut at the page start.
     */
    fun getLocatorAt(
        currentChapter: TextChapter,
        textPage: TextPage,
        textPos: TextPos,
        excludeInCompleteSentence: Boolean = true,
    ): Locator? {
        val posInPage = textPage.getPosByLineColumn(textPos.lineIndex, textPos.columnIndex)
        AppLog.debug("getNearestSentenceLocator: posInPage=$posInPage (line=${textPos.lineIndex}, column=${textPos.columnIndex})")

        val posInChapter = textPage.chapterStartPosition + posInPage
        AppLog.debug("getNearestSentenceLocator: posInChapter=$posInChapter ")

        return this.getNearestSentenceLocator(
            currentChapter,
            posInChapter,
            pageRangeInChapter = textPage.chapterRange,
            excludeInCompleteSentence = excludeInCompleteSentence,
        )
    }

    /**
     * Sentence ranges are inclusive IntRanges over pageText, which the callers here pass as
     * chapter text. If the tokenizer finds nothing, the whole text becomes the match, with the
     * offset clamped into it.
     */
    private fun findNearestSentence(
        pageText: String,
        pageRangeInChapter: IntRange,
        clickCharOffset: Int,
        excludeInCompleteSentence: Boolean,
    ): SentenceMatch {
        // A new tokenizer is built on every call.
        val sentenceStrategy = TextUnitTokenizer(TextUnit.Sentence, null)

        val sentences = sentenceStrategy.tokenize(pageText)
        if (sentences.isEmpty()) {
            AppLog.warn("findNearestSentence: No sentences found by tokenizer. Fallback to whole page text.")
            return SentenceMatch(
                pageText,
                0 until pageText.length,
                (clickCharOffset).coerceIn(0, (pageText.length - 1).coerceAtLeast(0)),
            ).also {
                AppLog.debug("findNearestSentence Result (Fallback): $it")
            }
        }

        // 基本规则：
        //
        // 1. 如果点击位置刚好在某个句子内部，就使用这个句子的索引。
        // 2. 如果点击位置在第一个句子的开始之前（例如，在行的开始处但有一些空白），则理想情况下应该从第一个句子开始。
        // 3. 如果点击位置在最后一个句子的结束之后，则理想情况下应该从最后一个句子开始。
        // 4. 如果点击位置在两个句子之间（句子之间的空白区域），则从中点离点击位置最近的那一句开始朗读。
        // 5. 如果最终选定的句子是不完整的（例如，一页最开始第一个字是一句中间的字）且有后续句子，则自动从下一个完整的句子开始朗读。

        var candidateIndex: Int

        // 1.找到点击位置直接落在的句子
        val directHitIndex = sentences.indexOfFirst {
            // Ranges are inclusive, so a click on the last character of a sentence counts as a
            // direct hit.
            clickCharOffset in it.first..it.last
        }

        // With no direct hit, the offset lies before the first sentence, after the last one, or in
        // a gap. In a gap, the sentence whose midpoint is nearest wins, using integer division,
        // and minByOrNull keeps the lower index on ties. Example: for [0,9] and [20,39], the
        // midpoints are 4 and 29. A click at 15 is 11 from the first and 14 from the second, so
        // index 0 is chosen.
        if (directHitIndex != -1) {
            candidateIndex = directHitIndex
            AppLog.verbose("findNearestSentence: Click directly hit index $candidateIndex")
        } else {
            // 2. 落在句间空白或页面边缘
            // 2.1 如果点击位置在所有句子之前（第一个句子的起始位置之前），用第一个句子。
            if (clickCharOffset <= sentences.first().first) {
                candidateIndex = 0
                AppLog.debug("findNearestSentence: Click before first sentence. Using index $candidateIndex.")
                // 2.2 如果点击位置在所有句子之后（最后一个句子的结束位置之后），用最后一个句子。
            } else if (clickCharOffset >= sentences.last().last) {
                candidateIndex = sentences.size - 1
                AppLog.debug("findNearestSentence: Click after last sentence. Using last index.")
            } else {
                // 3. 点击位置在句子之间的空白区域，找距离点击字符最近的句子。
                candidateIndex = sentences.indices.minByOrNull { i ->
                    val sentenceMidPoint = (sentences[i].first + sentences[i].last) / 2
                    // 比较点击位置与句子中点的距离，取距离最小的
                    abs(clickCharOffset - sentenceMidPoint)
                }?.also {
                    AppLog.debug("findNearestSentence: Click in gap. Nearest index found: $it")
                } ?: 0
            }
        }

        // 5. 跳过初始不完整的朗读段落（如果适用）
        // 检查 candidateIndex 指向的段落是否在当前页的起始位置且不完整
        var finalIndex = candidateIndex
        // Skips a candidate that starts before the page's first character only when the page does
        // not begin the chapter, so a sentence cut by the page break is not chosen. On the first page
        // (pageRangeInChapter.first == 0) the first sentence is kept.
        if (excludeInCompleteSentence && sentences[candidateIndex].first < pageRangeInChapter.first && pageRangeInChapter.first > 0) {
            // 这是当前页的第一个段落，并且是不完整的（不是当前章节的真正开始）
            // 尝试移动到下一个段落
            if (sentences.size > candidateIndex + 1) {
                // Example: for a page range starting at 300, a candidate [280, 320] moves to the
                // next sentence, however far that sentence lies from the click.
                finalIndex = candidateIndex + 1
                AppLog.debug("findNearestSentence: Skipped incomplete starting sentence at index $candidateIndex, moved to $finalIndex")
            } else {
                // 如果只有这一个段落且不完整，也只能朗读它
                AppLog.warn("findNearestSentence: Only one incomplete sentence exists. Keep index $candidateIndex to avoid empty result.")
                finalIndex = candidateIndex
            }
        }

        // 最终确定朗读的段落范围和文本
        val finalSentenceRange = sentences.getOrElse(finalIndex) {
            AppLog.error("findNearestSentence: finalIndex $finalIndex out of bounds, fallback to $candidateIndex")
            sentences[candidateIndex]
        }

        // 句子范围的 endPos 是 inclusive，Locator 的 endPos 是 exclusive
        // 这里 subString 时要再加一次 1
        val sentenceText = pageText.substring(finalSentenceRange.first, finalSentenceRange.last + 1)
        // Measured from the chosen sentence's start and clamped into it. After a skip, the click
        // lies before the new sentence, so the value becomes 0. Example: for sentence [100, 139],
        // a click at 150 gives 50, which is clamped to 39.
        val relativePos = (clickCharOffset - finalSentenceRange.first).coerceIn(0, (sentenceText.length - 1).coerceAtLeast(0))

        val finalRes = SentenceMatch(
            sentenceText,
            finalSentenceRange,
            relativePos,
        )

        val textLogged = if (finalRes.text.length > 15) finalRes.text.take(15) + "..." else finalRes.text
        AppLog.info("findNearestSentence Final Result: index=$finalIndex, range=${finalRes.range}, text='$textLogged'")
        return finalRes
    }

    companion object {
        /**
         * Carries the constructor arguments so that ViewModelProvider can create the model on
         * first request and hand back the same instance after configuration changes.
         */
        fun createFactory(
            application: Application,
            publication: Publication,
            legadoDocument: LegadoTxtDocument,
            initialTxtDocumentLocator: TxtDocumentLocator?,
            fontFamilies: List<FontFamilyEntry>,
            initialSettings: LegadoTxtSettings,
            navigatorListener: Navigator.Listener?,
            inputListener: InputListener?,
            applicationContext: Context?,
        ): ViewModelProvider.Factory {
            return object : ViewModelProvider.Factory {

                @Suppress("UNCHECKED_CAST")
                override fun <V: ViewModel> create(modelClass: Class<V>): V {
                    // Builds the model only for a class that LegadoTxtViewModel can be assigned
                    // to, passing every argument through unchanged. Any other requested class
                    // throws IllegalAccessException.
                    return if (modelClass.isAssignableFrom(LegadoTxtViewModel::class.java)) {
                        LegadoTxtViewModel(application, publication, legadoDocument, initialTxtDocumentLocator, fontFamilies, initialSettings, navigatorListener, inputListener, applicationContext) as V
                    } else {
                        throw IllegalAccessException("Unknown ViewModel class")
                    }
                }
            }
        }
    }
}
