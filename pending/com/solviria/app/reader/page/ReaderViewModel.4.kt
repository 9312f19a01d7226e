package com.solviria.app.reader.page

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import app.event.ShowEvent
import com.solviria.app.core.base.viewmodel.BaseViewModel
import com.solviria.app.core.cbas.AnalyticsUtil
import com.solviria.app.reader.OpenConfig
import com.solviria.app.reader.Reader
import com.solviria.app.reader.page.note.CfiRelationAnalyzer
import com.solviria.app.reader.page.uistate.JumpBackPromptUiState
import com.solviria.app.reader.page.uistate.JumpToLocatorUiState
import com.solviria.app.reader.page.uistate.ReaderTopMenuStateManager
import com.solviria.app.reader.page.uistate.ShowSingleNoteDialogUiState
import com.solviria.app.reader.page.uistate.RemindDialogUiState
import com.solviria.app.reader.page.uistate.ShowEditNoteDialogUiState
import com.solviria.app.reader.preference.UserPreferencesViewModel
import com.solviria.app.resource.R
import com.solviria.reader.nativ.online.OnlineChapterNavigationState
import app.livedata.Event
import app.reader.highlight.Highlight
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import app.log.ReaderLogger
import org.readium.r2.navigator.epub.EpubNavigatorFragment
import org.readium.r2.navigator.pdf.PdfNavigatorFragment
import org.readium.r2.navigator.txt.TxtNavigatorFragment
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.util.cfi.CFIUtil
import reading.JumpModeData
import reading.TtsReadingSource
import app.share.ui.ShowSensitiveCheckDialogUiState

/**
 * The ViewModel for the reader feature.
 * 阅读页面视图模型，负责管理高亮/批注和界面状态
 */
class ReaderViewModel :
    BaseViewModel(),
    EpubNavigatorFragment.c_2,
    PdfNavigatorFragment.b_2,
    TxtNavigatorFragment.c_2,
    SearchContentSubViewModel.SearchContentCallback {

    private val userPreferencesViewModel by lazy {
        UserPreferencesViewModel.create(viewModelScope, readingSource())
    }

    private val underlinesFlow = MutableStateFlow<List<Highlight>>(emptyList())

    private var annotationNoteFlow = MutableStateFlow("")

    private val _showNoteDialogState = MutableLiveData<Event<ShowEditNoteDialogUiState>>()

    private val _showNoteDialogBookIdEvent: LiveData<Event<ShowSingleNoteDialogUiState>> = MutableLiveData()

    private val _confirmDialogUiState = MutableLiveData<Event<RemindDialogUiState>>()
    private val _jumpAnnotationLocator: LiveData<Event<JumpToLocatorUiState>> = MutableLiveData()

    private val _jumpModeData = MutableLiveData<JumpModeData>()
    private val _jumpBackPromptUiState: LiveData<JumpBackPromptUiState> = MutableLiveData()
    private var readerConfig: OpenConfig? = null
    private val _currentPageProgress = MutableStateFlow<PageProgressState?>(null)
    private val _sensitiveCheckDialogUiState = MutableLiveData<Event<ShowSensitiveCheckDialogUiState>>()
    private var topMenuStateManager: ReaderTopMenuStateManager? = null

    private var currentPageLocator: Locator? = null

    private var hasPendingSearchContentNeedLocator = false

    private val _onlineChapterNavigationState = MutableStateFlow(OnlineChapterNavigationState())

    /**
     * Merges the translation highlight and selection metadata of the given locators into one attribute map.
     * Returns an empty map when none of the locators is a translation annotation.
     */
    private fun buildTranslationAttributes(locators: List<Locator>): Map<String, Any?> {
        if (locators.isEmpty()) {
            return emptyMap()
        }

        // Seeds the result with only the translation-selection keys of the first locator; every
        // other key of that locator is dropped.
        val base = locators
            .first()
            .locations
            .otherLocations
            .filterKeys { it in translationSelectionKeys }
            .toMutableMap<String, Any?>()

        // The seeded map is thrown away here, so plain locators yield an empty map even if the
        // first one carried selection keys.
        if (!locators.any(::isTranslationAnnotation)) {
            return emptyMap()
        }
        val hasSourceCoverage = locators.any { CfiRelationAnalyzer.isSourceLocator(it) }
        val hasTranslationCoverage = locators.any { CfiRelationAnalyzer.isTranslationLocator(it) }
        // Both kinds of coverage give SOURCE_AND_TRANSLATION. Source only, or neither kind, falls
        // to SOURCE_ONLY.
        base["translationHighlightCoverageMode"] = when {
            hasSourceCoverage && hasTranslationCoverage -> "SOURCE_AND_TRANSLATION"
            hasTranslationCoverage -> "TRANSLATION_ONLY"
            else -> "SOURCE_ONLY"
        }

        // Only source locators add offsets. Stored translation offsets win; the position from the
        // locations is the fallback. A pair is kept only when end > start, so empty or reversed
        // spans are skipped.
        val sourceRanges = locators
            .filter(CfiRelationAnalyzer::isSourceLocator)
            .mapNotNull { locator ->
                val locations = locator.locations.otherLocations
                val offsetStart = (locations["translationHighlightSourceStartOffset"] as? Number)?.toInt()
                val offsetEnd = (locations["translationHighlightSourceEndOffset"] as? Number)?.toInt()
                if (offsetStart != null && offsetEnd != null && offsetEnd > offsetStart) {
                    offsetStart until offsetEnd
                } else {
                    val position = org.readium.r2.shared.publication.j_2.a(locator.locations)
                    val startOffset = position?.c()
                    val endOffset = position?.b()
                    if (startOffset != null && endOffset != null && endOffset > startOffset) {
                        startOffset until endOffset
                    } else {
                        null
                    }
                }
            }
        if (sourceRanges.isNotEmpty()) {
            // Ranges are half-open, so the end is last + 1. For example 10 until 20 and 15 until
            // 30 merge to start 10, end 30.
            base["translationHighlightSourceStartOffset"] = sourceRanges.minOf { it.first }
            base["translationHighlightSourceEndOffset"] = sourceRanges.maxOf { it.last + 1 }
        }

        // The first target language found sets the language for all. Other languages are dropped,
        // compared without case, so "EN" and "en" match.
        val normalizedTargetLanguage = locators.firstNotNullOfOrNull { locator ->
            locator.locations.otherLocations["translationSelectionTargetLanguage"] as? String
        }
        // A locator counts only when all six selection fields and the language are present with
        // the right types; one missing field drops the whole locator.
        val selectionRanges = locators.mapNotNull { locator ->
            val locations = locator.locations.otherLocations
            val targetLanguage = locations["translationSelectionTargetLanguage"] as? String
                ?: return@mapNotNull null
            if (normalizedTargetLanguage != null &&
                !targetLanguage.equals(normalizedTargetLanguage, ignoreCase = true)
            ) {
                return@mapNotNull null
            }
            val startParagraph = (locations["translationSelectionStartParagraph"] as? Number)?.toInt()
                ?: return@mapNotNull null
            val startOffset = (locations["translationSelectionStartOffset"] as? Number)?.toInt()
                ?: return@mapNotNull null
            val startTextHash = locations["translationSelectionStartTextHash"] as? String
                ?: return@mapNotNull null
            val endParagraph = (locations["translationSelectionEndParagraph"] as? Number)?.toInt()
                ?: return@mapNotNull null
            val endOffset = (locations["translationSelectionEndOffset"] as? Number)?.toInt()
                ?: return@mapNotNull null
            val endTextHash = locations["translationSelectionEndTextHash"] as? String
                ?: return@mapNotNull null
            TranslationSelectionRangeMetadata(
                targetLanguage = targetLanguage,
                startParagraph = startParagraph,
                startOffset = startOffset,
                startTextHash = startTextHash,
                endParagraph = endParagraph,
                endOffset = endOffset,
                endTextHash = endTextHash
            )
        }
        if (selectionRanges.isNotEmpty()) {
            // The start comes from the earliest (paragraph, offset) and the end from the latest,
            // even when they come from different locators. For example (2,5)-(3,1) and (1,9)-(2,0)
            // give start (1,9) and end (3,1).
            val firstRange = selectionRanges.minWith(
                compareBy<TranslationSelectionRangeMetadata> { it.startParagraph }.thenBy { it.startOffset }
            )
            val lastRange = selectionRanges.maxWith(
                compareBy<TranslationSelectionRangeMetadata> { it.endParagraph }.thenBy { it.endOffset }
            )
            // The merged language is taken from the range that starts first.
            base["translationSelectionTargetLanguage"] = firstRange.targetLanguage
            base["translationSelectionStartParagraph"] = firstRange.startParagraph
            base["translationSelectionStartOffset"] = firstRange.startOffset
            base["translationSelectionStartTextHash"] = firstRange.startTextHash
            base["translationSelectionEndParagraph"] = lastRange.endParagraph
            base["translationSelectionEndOffset"] = lastRange.endOffset
            base["translationSelectionEndTextHash"] = lastRange.endTextHash
        }

        // Paragraph coverage joins the stored highlight paragraphs with the selection paragraphs,
        // so a locator with only selection data still widens the span.
        val coveredStartParagraphs = locators.mapNotNull {
            (it.locations.otherLocations["translationHighlightStartParagraph"] as? Number)?.toInt()
        }.plus(selectionRanges.map(TranslationSelectionRangeMetadata::startParagraph))
        val coveredEndParagraphs = locators.mapNotNull {
            (it.locations.otherLocations["translationHighlightEndParagraph"] as? Number)?.toInt()
        }.plus(selectionRanges.map(TranslationSelectionRangeMetadata::endParagraph))
        // Both lists must be non-empty, so a start is never written without an end.
        if (coveredStartParagraphs.isNotEmpty() && coveredEndParagraphs.isNotEmpty()) {
            base["translationHighlightStartParagraph"] = coveredStartParagraphs.minOrNull()
            base["translationHighlightEndParagraph"] = coveredEndParagraphs.maxOrNull()
        }
        return base
    }

    private fun normalizeCfiPath(href: String): String {
        // Only the part before the first "!" is kept; a string with no "!" passes through whole.
        return CFIUtil.o(href.split("!").first())
    }

    // Drops trailing steps 1 and 2 from a position whose offset is 0.
    private fun trimTrailingSteps(position: CFIUtil.d_2): CFIUtil.d_2 {
        // Positions with a non-zero offset are returned as they are.
        if (position.d() != 0) {
            return position
        }
        var currentPosition = position
        // Pops trailing 1 or 2 steps until another value shows up, or until no steps are left,
        // which returns an empty path. The offset stays 0 on each step.
        while (currentPosition.g().isNotEmpty()) {
            val topStep = currentPosition.g().last()
            if (topStep != 1 && topStep != 2) {
                return currentPosition
            }
            currentPosition = currentPosition.b(currentPosition.g().dropLast(1), 0)
        }
        return currentPosition
    }

    private fun showAiLayoutConfirmDialog() {
        AnalyticsUtil.trackExposure("rdify_rdify_reader")
        // The confirm dialog is sent as a one-shot Event, so it is shown once and not again after
        // a configuration change. The same applies to the PDF dialog below.
        _confirmDialogUiState.value = Event(
            RemindDialogUiState(
                identifier = "ai_layout_confirm",
                titleResId = R.string.str_start_ai_layout,
                messageResId = R.string.str_ai_layout_tip,
                confirmTextResId = R.string.str_start,
                { confirmed ->
                    startAiLayoutOptimization(confirmed)
                }
            )
        )
    }

    private fun showPdfConvertConfirmDialog() {
        Reader.trackEvent(ShowEvent("Reader_Show_ConvertConfirm"))
        _confirmDialogUiState.value = Event(
            RemindDialogUiState(
                identifier = "pdf_convert_confirm",
                titleResId = R.string.str_ready_to_start_conversion,
                messageResId = R.string.str_convert_progress_tips,
                confirmTextResId = R.string.str_start,
                { confirmed ->
                    convertToPdf(confirmed)
                }
            )
        )
    }

    private fun observePdfDirectTtsSupported() {
        // Only sources that implement TtsReadingSource are observed.
        val holder = readingSource() as? TtsReadingSource ?: return
        // A blank path is treated like a missing one: it is logged and skipped.
        val bookFilePath = readerConfig?.bookFilePath?.ifBlank { null } ?: run {
            ReaderLogger.warn(
                "ReaderViewModel",
                "observePdfDirectTtsSupported: bookFilePath is empty, skip observe, publication=${holder.publication().o().g()}"
            )
            return
        }
        // Collection is tied to viewModelScope, so it stops when the ViewModel is cleared. Each
        // call starts another collector.
        viewModelScope.launch {
            pdfDirectTtsSupportedFlow(bookFilePath).collect { supportTts ->
                updateTtsSupport(supportTts)
            }
        }
    }

    private fun startAiLayoutOptimization(confirmed: Boolean) {
        AnalyticsUtil.trackClick("rdify_rdify_reader_aiOptimizationDialog_start")
        // Without an open config the click is still tracked, but nothing is applied.
        val config = readerConfig ?: return
        topMenuStateManager?.applyAiLayout(confirmed, config)
    }

    sealed class Message2 {
        class Text(val text: CharSequence) : Message2()
    }

    companion object

}
