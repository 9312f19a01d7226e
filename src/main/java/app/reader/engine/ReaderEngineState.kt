package app.reader.engine

import app.fenviria.ReadChapterTracker
import app.color.ChapterAnnotations
import app.color.DetailsRouteTable
import app.color.FootnoteRouteMap
import app.color.ImageStyleLookup
import app.color.InlineStyleRangeMap
import com.solviria.reader.nativ.css.table.ListContextTable
import app.color.ParagraphContents
import app.color.ParagraphOpacityTable
import app.color.PreservedParagraphs
import app.footnote.AnchorTable
import app.footnote.FootnoteContent as Footnote
import app.footnote.FootnoteContentTable
import app.footnote.LinkRange
import app.footnote.LinkRangeTable
import app.svg.LruSvgRasterizer
import app.svg.SvgEntryIndex
import app.svg.SvgRasterizer
import app.toc.TxtTocRuleProvider
import com.solviria.reader.nativ.css.ChapterStyles
import com.solviria.reader.nativ.css.CssRuleResolver
import com.solviria.reader.nativ.css.override.BatchId
import com.solviria.reader.nativ.css.override.CssOverridePipeline
import com.solviria.reader.nativ.css.override.FocusOutlineRegistry
import com.solviria.reader.nativ.css.override.NativeCssMode
import com.solviria.reader.nativ.css.override.Theme
import com.solviria.reader.nativ.link.LinkType
import reader.style.BookContext
import reader.style.ClipPathMap
import reader.style.CssAuditLogger
import reader.style.DefaultCssOverrideProvider
import reader.style.FilterMap
import reader.style.StyleOverrides
import reader.style.TransformMap
import table.layout.ChapterTableLayouts

object ReaderEngineState {
    /**
     * No getter is exposed here; only configure can replace the empty default.
     */
    @Volatile private var bookRepository: BookRepository = EmptyBookRepository
    @Volatile var bookChapterRepository: BookChapterRepository = EmptyChapterRepository
        private set
    @Volatile var readRecordRepository: ReadRecordRepository = NoOpReadRecordRepository
        private set
    /**
     * The default throws FileNotFoundException from openStream until configure installs a
     * provider.
     */
    @Volatile var localBookStreamProvider: LocalBookStreamProvider = UnavailableBookStreamProvider
        private set
    @Volatile var bookImageProvider: BookImageProvider = PlaceholderBookImageProvider
        private set
    /**
     * Kept across reset, which only empties its cache.
     */
    @Volatile var inlineSvgStore: SvgRasterizer = LruSvgRasterizer()
        private set
    @Volatile var plainTextFallbackRegistry: ReadChapterTracker? = null
        private set
    @Volatile var paragraphStyleTable: ChapterStyles? = null
        private set
    @Volatile var inlineStyleRangeTable: InlineStyleRangeMap? = null
        private set
    /**
     * Public setter; reset is the only place in this object that writes it.
     */
    @Volatile var cssTextTable: ChapterAnnotations? = null
    @Volatile var linkRangeTable: LinkRangeTable? = null
        private set
    @Volatile var anchorTable: AnchorTable? = null
        private set
    /**
     * Replaced outright on each mergeStyleTables call, so a null argument clears it.
     */
    @Volatile internal var imageStyleTable: ImageStyleLookup? = null
        private set
    @Volatile private var cssRuleTable: CssRuleResolver? = null
    @Volatile private var beforeContentTable: ParagraphContents? = null
    @Volatile var semanticAlignPreserveTable: PreservedParagraphs? = null
        private set
    @Volatile var footnoteRouteTable: FootnoteRouteMap? = null
        private set
    @Volatile var detailsRouteTable: DetailsRouteTable? = null
        private set
    @Volatile private var paragraphOpacityTable: ParagraphOpacityTable? = null
    @Volatile var chapterTableLayoutTable: ChapterTableLayouts? = null
        private set
    @Volatile var inlineSvgTable: SvgEntryIndex? = null
        private set
    @Volatile private var chapterTransformTable: TransformMap? = null
    @Volatile private var chapterClipPathTable: ClipPathMap? = null
    @Volatile private var chapterFilterTable: FilterMap? = null
    @Volatile var focusOutlineTable: FocusOutlineRegistry? = null
        private set
    @Volatile var listContextTable: ListContextTable? = null
        private set
    @Volatile private var txtEncodingFallbackCallback: ((String, String, Int) -> Unit)? = null
    @Volatile var cssOverridePipeline: CssOverridePipeline? = null
        private set
    @Volatile var cssVariableStore: BookContext? = null
        private set
    @Volatile var theme: Theme = Theme.LIGHT
    @Volatile var layoutVersion: Int = 0
        private set
    @Volatile var lineHeightScale: Float = 1.5f
    @Volatile var cssMode: NativeCssMode = NativeCssMode.READER
        private set
    /**
     * Starts at BatchId.DEFAULT_FLAGS; configureCssPipeline keeps the last non-null map and passes
     * it to every pipeline it builds.
     */
    @Volatile private var batchFlags: Map<BatchId, Boolean> = BatchId.DEFAULT_FLAGS
    /**
     * Kept across calls so a configureCssPipeline call that omits a provider reuses the last one.
     */
    @Volatile private var cssParamsProvider: StyleOverrides = DefaultCssOverrideProvider()

    /**
     * Source maps for rebuildTables, keyed by chapter index; indexing the same chapter again
     * replaces its entry whole.
     */
    private val anchorsByChapter = HashMap<Int, Map<String, Int>>()
    private val linkRangesByChapter = HashMap<Int, List<LinkRange>>()
    private val imageLinksByChapter = HashMap<Int, Map<String, List<LinkRange>>>()
    /**
     * Accumulates across chapters: a later footnote with the same href overwrites the earlier one,
     * and entries go only in clearChapterData.
     */
    private val footnotesByHref = HashMap<String, Footnote>()
    /**
     * Filled by indexChapter and putChapterIndexes; a blank href is never stored as a key.
     */
    private val chapterIndexByHref = HashMap<String, Int>()
    @Volatile var pageChangeCallback: ((Int, Int, Boolean) -> Unit)? = null

    // Rebuilds the anchor and link tables from snapshots of the per-chapter indexes.
    private fun rebuildTables() {
        // With no footnotes collected, the anchor table gets null rather than an empty
        // FootnoteContentTable.
        val fc = if (footnotesByHref.isEmpty()) null
                 else FootnoteContentTable(footnotesByHref.toMap())
        // toMap gives shallow copies, so later puts and clears of the hash maps don't show through
        // tables already published.
        anchorTable = AnchorTable(
            anchors = anchorsByChapter.toMap(),
            hrefToChapter = chapterIndexByHref.toMap(),
            footnoteContentTable = fc
        )
        // Overwrites any LinkRangeTable installed by configure or mergeStyleTables.
        linkRangeTable = LinkRangeTable(linkRangesByChapter.toMap(), imageLinksByChapter.toMap())
    }

    /**
     * Installs only the non-null arguments; null keeps the current value, so a collaborator can't
     * be set back to its default here, and repeated calls can set parts one at a time.
     */
    @Synchronized
    fun configure(
        bookRepository: BookRepository? = null,
        bookChapterRepository: BookChapterRepository? = null,
        readRecordRepository: ReadRecordRepository? = null,
        txtTocRuleProvider: TxtTocRuleProvider? = null,
        localBookStreamProvider: LocalBookStreamProvider? = null,
        bookImageProvider: BookImageProvider? = null,
        plainTextFallbackRegistry: ReadChapterTracker? = null,
        paragraphStyleTable: ChapterStyles? = null,
        inlineStyleRangeTable: InlineStyleRangeMap? = null,
        linkRangeTable: LinkRangeTable? = null,
        txtEncodingFallbackCallback: ((String, String, Int) -> Unit)? = null
    ) {
        bookRepository?.let { this.bookRepository = it }
        bookChapterRepository?.let { this.bookChapterRepository = it }
        readRecordRepository?.let { this.readRecordRepository = it }
        localBookStreamProvider?.let { this.localBookStreamProvider = it }
        bookImageProvider?.let { this.bookImageProvider = it }
        plainTextFallbackRegistry?.let { this.plainTextFallbackRegistry = it }
        paragraphStyleTable?.let { this.paragraphStyleTable = it }
        inlineStyleRangeTable?.let { this.inlineStyleRangeTable = it }
        // A table set here lasts only until the next indexChapter or putChapterIndexes call, since
        // both rebuild it.
        linkRangeTable?.let { this.linkRangeTable = it }
        txtEncodingFallbackCallback?.let { this.txtEncodingFallbackCallback = it }
    }

    /**
     * Records one chapter's anchors, link ranges, image links and footnotes, then rebuilds both
     * derived tables from all chapters. Re-indexing a chapter replaces its three per-chapter
     * entries, while its footnotes only add or overwrite by href. Because every call copies all
     * the maps, indexing n chapters performs n full rebuilds.
     */
    @Synchronized
    fun indexChapter(
        chapterIndex: Int,
        spineHref: String,
        anchors: Map<String, Int>,
        linkRanges: List<LinkRange>,
        imageLinks: Map<String, List<LinkRange>>,
        footnotes: Map<String, Footnote>
    ) {
        anchorsByChapter[chapterIndex] = anchors
        linkRangesByChapter[chapterIndex] = linkRanges
        imageLinksByChapter[chapterIndex] = imageLinks
        // Skipping a blank spine href keeps any chapter from being registered under a blank key.
        if (spineHref.isNotBlank()) {
            chapterIndexByHref[spineHref] = chapterIndex
        }
        footnotesByHref.putAll(footnotes)
        rebuildTables()
    }

    /**
     * Always builds a new CssOverridePipeline, even with no arguments, from the stored mode, flags
     * and params provider after applying any non-null overrides. auditLogger isn't stored, so each
     * call that omits it gets a fresh default CssAuditLogger.
     */
    @Synchronized
    fun configureCssPipeline(
        cssMode: NativeCssMode? = null,
        batchFlags: Map<BatchId, Boolean>? = null,
        cssParamsProvider: StyleOverrides? = null,
        auditLogger: CssAuditLogger = CssAuditLogger()
    ) {
        cssMode?.let { this.cssMode = it }
        batchFlags?.let { this.batchFlags = it }
        cssParamsProvider?.let { this.cssParamsProvider = it }
        cssOverridePipeline = CssOverridePipeline(
            paramsProvider = this.cssParamsProvider,
            cssMode = this.cssMode,
            batchFlags = this.batchFlags,
            auditLogger = auditLogger
        )
    }

    /**
     * Folds one batch of parsed tables into the accumulated state. For most tables a non-null
     * argument is merged into the existing table, or installed when none exists, and a null
     * argument leaves the state alone. merge or mergeFrom is called on the existing instance and
     * its result is discarded, so the field keeps the same object.
     */
    @Synchronized
    internal fun mergeStyleTables(
        paragraphStyleTable: ChapterStyles?,
        inlineStyleRangeTable: InlineStyleRangeMap?,
        linkRangeTable: LinkRangeTable?,
        imageStyleTable: ImageStyleLookup?,
        cssRuleTable: CssRuleResolver?,
        beforeContentTable: ParagraphContents?,
        anchorTable: AnchorTable?,
        semanticAlignPreserveTable: PreservedParagraphs?,
        footnoteRouteTable: FootnoteRouteMap?,
        detailsRouteTable: DetailsRouteTable?,
        paragraphOpacityTable: ParagraphOpacityTable?,
        chapterTableLayoutTable: ChapterTableLayouts?,
        inlineSvgTable: SvgEntryIndex?,
        chapterTransformTable: TransformMap?,
        chapterClipPathTable: ClipPathMap?,
        chapterFilterTable: FilterMap?,
        focusOutlineTable: FocusOutlineRegistry?,
        listContextTable: ListContextTable?
    ) {
        paragraphStyleTable?.let {
            val existing = this.paragraphStyleTable
            if (existing != null) existing.merge(it) else this.paragraphStyleTable = it
        }
        inlineStyleRangeTable?.let {
            val existing = this.inlineStyleRangeTable
            if (existing != null) existing.mergeFrom(it) else this.inlineStyleRangeTable = it
        }
        // Unlike the merged tables, imageStyleTable and cssRuleTable are replaced on every call,
        // so a null argument clears them.
        this.imageStyleTable = imageStyleTable
        this.cssRuleTable = cssRuleTable
        beforeContentTable?.let {
            val existing = this.beforeContentTable
            if (existing != null) existing.merge(it) else this.beforeContentTable = it
        }
        semanticAlignPreserveTable?.let {
            val existing = this.semanticAlignPreserveTable
            if (existing != null) existing.mergeFrom(it) else this.semanticAlignPreserveTable = it
        }
        footnoteRouteTable?.let {
            val existing = this.footnoteRouteTable
            if (existing != null) existing.mergeFrom(it) else this.footnoteRouteTable = it
        }
        detailsRouteTable?.let {
            val existing = this.detailsRouteTable
            if (existing != null) existing.mergeFrom(it) else this.detailsRouteTable = it
        }
        paragraphOpacityTable?.let {
            val existing = this.paragraphOpacityTable
            if (existing != null) existing.mergeFrom(it) else this.paragraphOpacityTable = it
        }
        chapterTableLayoutTable?.let {
            val existing = this.chapterTableLayoutTable
            if (existing != null) existing.merge(it) else this.chapterTableLayoutTable = it
        }
        // Replaced rather than merged: the last non-null table wins.
        inlineSvgTable?.let { this.inlineSvgTable = it }
        chapterTransformTable?.let {
            val existing = this.chapterTransformTable
            if (existing != null) existing.mergeFrom(it) else this.chapterTransformTable = it
        }
        chapterClipPathTable?.let {
            val existing = this.chapterClipPathTable
            if (existing != null) existing.mergeFrom(it) else this.chapterClipPathTable = it
        }
        chapterFilterTable?.let {
            val existing = this.chapterFilterTable
            if (existing != null) existing.mergeFrom(it) else this.chapterFilterTable = it
        }
        focusOutlineTable?.let {
            val existing = this.focusOutlineTable
            if (existing != null) existing.mergeFrom(it) else this.focusOutlineTable = it
        }
        listContextTable?.let {
            val existing = this.listContextTable
            if (existing != null) existing.mergeFrom(it) else this.listContextTable = it
        }
        // Per-chapter indexes take precedence; the passed tables only apply when none exist.
        if (linkRangesByChapter.isEmpty() && linkRangeTable != null) this.linkRangeTable = linkRangeTable
        // The anchor check also needs chapterIndexByHref empty. For example, after
        // putChapterIndexes alone has stored an href, an anchorTable argument is ignored while a
        // linkRangeTable argument still applies.
        if (anchorsByChapter.isEmpty() && chapterIndexByHref.isEmpty() && anchorTable != null) this.anchorTable = anchorTable
    }

    // True when the chapter has more than one footnote popup link to the same href.
    @Synchronized
    fun isRepeatedFootnoteLink(chapterIndex: Int, rawHref: String): Boolean {
        // A blank href never counts as repeated.
        if (rawHref.isBlank()) return false
        var count = 0
        // A chapter that was never indexed has no entry, so the loop is skipped and the result is
        // false.
        linkRangesByChapter[chapterIndex]?.forEach { r ->
            if (r.linkType == LinkType.FootnotePopup && r.rawHref == rawHref) {
                // Returns at the second match. For example, three FootnotePopup ranges with the
                // same href return true after two, while links of other types with that href never
                // count.
                count++
                if (count > 1) return true
            }
        }
        return false
    }

    /**
     * Adds or overwrites href-to-chapter entries without touching anchors or links. An empty map
     * returns before the rebuild, while a map holding only blank hrefs still triggers one.
     */
    @Synchronized
    fun putChapterIndexes(map: Map<String, Int>) {
        if (map.isEmpty()) return
        for ((href, idx) in map) {
            if (href.isNotBlank()) chapterIndexByHref[href] = idx
        }
        rebuildTables()
    }

    /**
     * Empties every per-chapter index and nulls both derived tables, including any table installed
     * by configure or mergeStyleTables; style tables and collaborators stay.
     */
    @Synchronized
    fun clearChapterData() {
        anchorsByChapter.clear()
        linkRangesByChapter.clear()
        imageLinksByChapter.clear()
        footnotesByHref.clear()
        chapterIndexByHref.clear()
        // Set to null rather than rebuilt, so readers see null, not empty tables, until the next
        // indexChapter or putChapterIndexes.
        anchorTable = null
        linkRangeTable = null
    }

    /**
     * Nulls every book-level style table, empties the SVG rasterizer cache and then clears the
     * chapter data. Repositories, providers, plainTextFallbackRegistry, the CSS pipeline and its
     * settings, theme and lineHeightScale are left as they are.
     */
    @Synchronized
    fun reset() {
        paragraphStyleTable = null
        inlineStyleRangeTable = null
        cssTextTable = null
        imageStyleTable = null
        cssRuleTable = null
        beforeContentTable = null
        semanticAlignPreserveTable = null
        footnoteRouteTable = null
        detailsRouteTable = null
        paragraphOpacityTable = null
        chapterTableLayoutTable = null
        inlineSvgTable = null
        // The rasterizer instance itself is kept; only its cache is emptied.
        inlineSvgStore.clearCache()
        chapterTransformTable = null
        chapterClipPathTable = null
        chapterFilterTable = null
        focusOutlineTable = null
        listContextTable = null
        clearChapterData()
    }
}
