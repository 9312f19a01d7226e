package org.readium.r2.streamer.parser.pdf.ocr

import org.readium.r2.shared.document.format.pdf.PdfDocument

private class DefaultPdfOcrScheduler(
    private val document: PdfDocument,
    private val recognizer: PdfOcrRecognizer,
) : PdfOcrScheduler {

    /**
     * Runs recognition for one page with one model; filePath is not a constructor parameter here,
     * so it must come from elsewhere in the class.
     */
    private suspend fun handle(
        pageIndex: Int,
        model: PdfOcrModelDescriptor,
    ): PdfOcrPageResult =
        recognizer.recognizePage(filePath, document, pageIndex, model)

    private data class ScoredPageResult(
        val page: PdfOcrPageResult,
        val score: Long,
    )

    /**
     * Orders higher scores first, so sorting a list puts the best result at index zero.
     */
    private class DescendingScoreComparator : Comparator<ScoredPageResult> {
        override fun compare(o1: ScoredPageResult, o2: ScoredPageResult): Int =
            o2.score.compareTo(o1.score)
    }

    /**
     * Wraps another comparator and only consults model order when it reports a tie, so the primary
     * ordering always wins.
     */
    private class OcrTieBreakComparator(
        private val comparator: Comparator<ScoredPageResult>,
        private val scheduler: DefaultPdfOcrScheduler,
        private val models: List<PdfOcrModelDescriptor>,
    ) : Comparator<ScoredPageResult> {
        // Equal scores fall back to the order of the models in the list.
        override fun compare(o1: ScoredPageResult, o2: ScoredPageResult): Int =
            comparator.compare(o1, o2).takeIf { it != 0 }
                ?: compareValues(
                    scheduler.indexOfModel(models, o1.page.modelId),
                    scheduler.indexOfModel(models, o2.page.modelId),
                )

    }
}
