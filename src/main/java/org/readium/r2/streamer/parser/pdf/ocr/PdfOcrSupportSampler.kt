/*
 * Decides whether a PDF's OCR output is readable enough for text-to-speech by recognizing a few
 * sample pages, and stores that decision through the repository. sampleAndPersist registers the
 * document, returns early on a reusable cached decision, marks the sample pending and then picks
 * the pages. With one available model it probes page by page and stops at the first readable page.
 * With several models it runs each over all sample pages, ranks the models by total score and
 * keeps the best result for each page. The lazily built engine config goes with every repository
 * write. Cancellation is rethrown, and any other failure is recorded as a failed sample.
 */
package org.readium.r2.streamer.parser.pdf.ocr

import java.util.concurrent.CancellationException
import logging.AppLog
import org.readium.r2.shared.document.format.pdf.PdfDocument

/**
 * The class keeps no state per document apart from the lazy config, so one instance can sample
 * many files in turn.
 */
internal class PdfOcrSupportSampler(
    private val repository: PdfOcrRepository,
    private val recognizer: PdfOcrRecognizer,
    private val languageDetector: PdfOcrLanguageDetector = PdfOcrLanguageDetector(),
) {
    /**
     * recognizePage does the actual OCR for one page and model. requestedPageIndices is filtered
     * to valid pages, deduplicated and capped at DefaultSamplePageCount, and only null falls back
     * to the evenly spread default.
     */
    public suspend fun sampleAndPersist(
        filePath: String,
        document: PdfDocument,
        requestedPageIndices: List<Int>?,
        recognizePage: suspend (pageIndex: Int, model: PdfOcrModelDescriptor) -> PdfOcrPageResult,
    ) {
        repository.prepareDocument(
            filePath = filePath,
            pageCount = document.pageCount,
            engineId = config.engineId,
            engineVersion = config.engineVersion,
            configSignature = config.configSignature,
        )
        // The reuse check runs only after prepareDocument has received the current page count and
        // engine identity. A hit ends the call without marking the sample pending.
        if (repository.hasReusableSampleDecision(filePath, document.pageCount)) {
            AppLog.info("PdfOcrSupportSampler: use cached sample result filePath=$filePath")
            return
        }
        repository.markSamplePending(filePath, config)

        // A non-null request that filters down to nothing stays empty and does not fall back. For
        // example, [3, 3, -1, 12] with 10 pages gives [3], and [12] gives [].
        val pageIndices =
            requestedPageIndices?.filter { it in 0 until document.pageCount }?.distinct()?.take(DefaultSamplePageCount)
                ?: pdfOcrSamplePageIndices(document.pageCount)
        AppLog.info(
            "PdfOcrSupportSampler: start sample filePath=$filePath pageCount=${document.pageCount} samplePages=$pageIndices",
        )
        // This happens for a zero-page document or when every requested index is out of range. The
        // document is saved as unsupported, with all models as candidates and no pages.
        if (pageIndices.isEmpty()) {
            AppLog.warn("PdfOcrSupportSampler: empty page indices filePath=$filePath pageCount=${document.pageCount}")
            repository.saveSampleResult(filePath, false, recognizer.availableModels(), emptyList(), config)
            return
        }

        try {
            val candidates = recognizer.availableModels()
            // The single-model path saves its own result, so returning here skips ranking
            // entirely.
            if (candidates.size == 1) {
                sampleSingleModelProgressively(filePath, pageIndices, candidates.first(), config, recognizePage)
                return
            }

            // A failing model is turned into an all-FAILED attempt so that it does not stop the
            // other models from being ranked. Cancellation is rethrown so coroutine cancellation
            // still propagates.
            val attempts =
                candidates.map { model ->
                    try {
                        recognizeSampleAttempt(filePath, pageIndices, model, recognizePage)
                    } catch (error: CancellationException) {
                        throw error
                    } catch (error: Exception) {
                        AppLog.warn(error, "PdfOcrSupportSampler: sample attempt failed filePath=$filePath model=${model.id}")
                        failedAttempt(filePath, pageIndices, model, error)
                    }
                }
            // Sorting is by total score, highest first, and ties keep the order of
            // availableModels. For example, scores A=10, B=30 and C=30 in order A, B, C give B, C,
            // A.
            val orderedCandidates =
                attempts
                    .sortedWith(
                        compareByDescending<SampleAttempt> { it.score }
                            .thenBy { candidates.indexOf(it.model) },
                    ).map { it.model }
                    .distinct()
            AppLog.info(
                "PdfOcrSupportSampler: ordered OCR model candidates filePath=$filePath candidates=${orderedCandidates.map { it.id }} scores=${attempts.associate { it.model.id to it.score }}",
            )
            val selectedPages = attempts.selectBestPages(orderedCandidates, pageIndices)
            // Support is judged on the merged best page from each model, not on any single model's
            // attempt.
            val supportsTts = PdfOcrResultValidator.hasReadablePages(selectedPages)
            repository.saveSampleResult(filePath, supportsTts, orderedCandidates, selectedPages, config)
            AppLog.info(
                "PdfOcrSupportSampler: sample finished filePath=$filePath supportTts=$supportsTts orderedCandidates=${orderedCandidates.map { it.id }} pages=${pageIndices.size} statuses=${selectedPages.summary()}",
            )
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            AppLog.error(error, "PdfOcrSupportSampler: sample failed filePath=$filePath")
            // Any non-cancellation failure during recognition, ranking or saving leaves the
            // document marked as failed instead of pending.
            repository.markSampleFailed(filePath, config)
        }
    }

    private fun createConfig(): PdfOcrSampleConfig =
        PdfOcrSampleConfig(
            engineId = recognizer.engineName(),
            engineVersion = recognizer.engineVersion(),
            configSignature = recognizer.cacheKey(),
        )

    /**
     * For each sample index, this takes that page from every attempt and keeps the one with the
     * highest page score, breaking ties by model rank. An index that no attempt produced is
     * dropped by mapNotNull.
     */
    private fun List<SampleAttempt>.selectBestPages(
        orderedCandidates: List<PdfOcrModelDescriptor>,
        pageIndices: List<Int>,
    ): List<PdfOcrPageResult> =
        pageIndices.mapNotNull { pageIndex ->
            mapNotNull { attempt -> attempt.scoredPages.firstOrNull { it.page.pageIndex == pageIndex } }
                .sortedWith(
                    compareByDescending<ScoredPageResult> { it.score }
                        .thenBy { attempt -> orderedCandidates.indexOfModel(attempt.page.modelId) },
                ).firstOrNull()
                ?.page
                ?.fillLanguageTag()
        }

    /**
     * A null or unknown model id ranks after every known model.
     */
    private fun List<PdfOcrModelDescriptor>.indexOfModel(modelId: String?): Int =
        indexOfFirst { it.id == modelId }.takeIf { it >= 0 } ?: Int.MAX_VALUE

    /**
     * Builds one FAILED page per index with the same error text, using the exception's class
     * simple name when it has no message. The attempt has no language tag.
     */
    private fun failedAttempt(
        filePath: String,
        pageIndices: List<Int>,
        model: PdfOcrModelDescriptor,
        error: Exception,
    ): SampleAttempt {
        val message = error.message ?: error::class.java.simpleName
        return SampleAttempt(
            model = model,
            languageTag = null,
            pages =
                pageIndices.map { pageIndex ->
                    PdfOcrPageResult(
                        filePath = filePath,
                        pageIndex = pageIndex,
                        script = model.script,
                        modelId = model.id,
                        status = PdfOcrPageStatus.FAILED,
                        errorMessage = message,
                    )
                },
        )
    }

    /**
     * Pages without text still add a line, so page boundaries are kept in the text passed to
     * language detection.
     */
    private fun List<PdfOcrPageResult>.joinPageTexts(): String = joinToString(separator = "\n") { it.text.orEmpty() }

    /**
     * A detected language is kept when its script matches the page's script. A Latin language
     * detected on a Devanagari page yields no tag. Otherwise the page gets its script's default
     * tag, but only when its text is actually in that script.
     */
    private fun PdfOcrPageResult.resolveVoiceLanguage(detectedLanguage: String?): String? {
        if (detectedLanguage != null && PdfOcrScript.fromLanguageTag(detectedLanguage) == script) {
            return detectedLanguage
        }
        val language = detectedLanguage?.takeIf { it.isNotBlank() }
        val languageScript = language?.let { PdfOcrScript.fromLanguageTag(it) }
        if (languageScript == PdfOcrScript.LATIN && script == PdfOcrScript.DEVANAGARI) {
            return null
        }
        return script.toLanguageTagOrNull()
            ?.takeIf { PdfOcrResultScorer.isTextInScript(text.orEmpty(), script) }
    }

    /**
     * Pages are recognized one after another, and a single language is detected over all their
     * text before each page's tag is resolved. Exceptions from recognizePage reach the caller.
     */
    private suspend fun recognizeSampleAttempt(
        filePath: String,
        pageIndices: List<Int>,
        model: PdfOcrModelDescriptor,
        recognizePage: suspend (pageIndex: Int, model: PdfOcrModelDescriptor) -> PdfOcrPageResult,
    ): SampleAttempt {
        AppLog.info("PdfOcrSupportSampler: recognize sample attempt filePath=$filePath model=${model.id}")
        val pages =
            pageIndices.map { pageIndex ->
                recognizePage(pageIndex, model)
            }
        val voiceLanguage = languageDetector.detect(pages.joinPageTexts())
        val resolvedPages =
            pages.map { page ->
                page.copy(
                    languageTag = page.resolveVoiceLanguage(voiceLanguage),
                )
            }
        return SampleAttempt(
            model = model,
            languageTag = resolvedPages.firstOrNull()?.languageTag,
            pages = resolvedPages,
        ).also {
            AppLog.info(
                "PdfOcrSupportSampler: sample attempt finished filePath=$filePath model=${model.id} languageTag=$voiceLanguage textLength=${it.textLength} score=${it.score} statuses=${it.pages.summary()}",
            )
        }
    }

    // Spreads the sample pages evenly from the first to the last page.
    private fun pdfOcrSamplePageIndices(pageCount: Int): List<Int> {
        // Each index is index * lastPage / 4 with integer division. For example, 11 pages give 0,
        // 2, 5, 7, 10, and 6 pages give 0, 1, 2, 3, 5.
        if (pageCount <= 0) return emptyList()
        if (pageCount <= DefaultSamplePageCount) return (0 until pageCount).toList()
        val lastPage = pageCount - 1
        return (0 until DefaultSamplePageCount).map { index ->
            (index * lastPage) / (DefaultSamplePageCount - 1)
        }.distinct()
    }

    /**
     * Each page is recognized as its own one-page attempt, so language detection only sees that
     * page. The first readable page saves a supported result with the pages sampled so far. If
     * none is readable, all sampled pages are saved as unsupported.
     */
    private suspend fun sampleSingleModelProgressively(
        filePath: String,
        pageIndices: List<Int>,
        model: PdfOcrModelDescriptor,
        config: PdfOcrSampleConfig,
        recognizePage: suspend (
            pageIndex: Int,
            model: PdfOcrModelDescriptor,
        ) -> PdfOcrPageResult,
    ) {
        val sampledPages = mutableListOf<PdfOcrPageResult>()
        for (pageIndex in pageIndices) {
            val page =
                try {
                    // A failure on one page is recorded as a FAILED page, and the loop moves on to
                    // the next index.
                    recognizeSampleAttempt(filePath, listOf(pageIndex), model, recognizePage).pages.first()
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    AppLog.warn(error, "PdfOcrSupportSampler: sample page failed filePath=$filePath pageIndex=$pageIndex")
                    failedAttempt(filePath, listOf(pageIndex), model, error).pages.first()
                }
            sampledPages += page
            if (PdfOcrResultValidator.hasReadablePages(listOf(page))) {
                repository.saveSampleResult(filePath, true, listOf(model), sampledPages, config)
                AppLog.info("PdfOcrSupportSampler: supported by current sample page filePath=$filePath pageIndex=$pageIndex")
                return
            }
        }
        repository.saveSampleResult(filePath, false, listOf(model), sampledPages, config)
    }

    /**
     * Counts pages by status for logging, such as {FAILED=2}.
     */
    private fun List<PdfOcrPageResult>.summary(): String =
        groupingBy { it.status }.eachCount().entries.joinToString(prefix = "{", postfix = "}") { (status, count) ->
            "${status.name}=$count"
        }

    /**
     * An existing non-blank tag is kept. Otherwise the script's default tag is added only when the
     * text is in that script.
     */
    private fun PdfOcrPageResult.fillLanguageTag(): PdfOcrPageResult {
        if (!languageTag.isNullOrBlank()) return this
        if (!PdfOcrResultScorer.isTextInScript(text.orEmpty(), script)) return this
        return copy(languageTag = script.toLanguageTagOrNull())
    }

    /**
     * This is built once, on the first prepareDocument call, and reused for every document this
     * instance samples.
     */
    private val config by lazy(::createConfig)

    /**
     * The scores, support flag and text length are computed once when the attempt is constructed.
     * score is the sum of the per-page scores and drives model ranking.
     */
    private data class SampleAttempt(
        val model: PdfOcrModelDescriptor,
        val languageTag: String?,
        val pages: List<PdfOcrPageResult>,
    ) {
        val scoredPages: List<ScoredPageResult> =
            pages.map { page ->
                ScoredPageResult(page = page, score = PdfOcrResultScorer.scorePage(page))
            }
        val supportsTts: Boolean = PdfOcrResultValidator.hasReadablePages(pages)
        val textLength: Int = pages.sumOf { page -> page.text?.length ?: 0 }
        val score: Int = scoredPages.sumOf { it.score }
    }

    private data class ScoredPageResult(
        val page: PdfOcrPageResult,
        val score: Int,
    )

    private companion object {
        /**
         * This caps both the requested pages and the evenly spread default sample.
         */
        const val DefaultSamplePageCount: Int = 5
    }
}
