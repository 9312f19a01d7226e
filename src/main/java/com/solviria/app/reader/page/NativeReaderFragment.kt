/*
 * Hosts the native reader page by embedding a NativeNavigatorFragment child and wiring its
 * callbacks into the shared reader view model. onCreate prepares the book state and installs a
 * fragment factory before super.onCreate. onCreateView then creates and commits the navigator, or
 * reattaches callbacks to a restored one. onViewCreated sets up layout, background, translation
 * and event observers. Text selections and taps on painted highlights are turned into
 * SelectionOperateData for one lazily built ReaderSelectionMenuController. Every background path
 * (preset, plain colour, custom image, colour mode) ends in applyReadingBackground, which records
 * the result so font-colour previews and day/night restores can re-apply it.
 */
package com.solviria.app.reader.page

import app.event.ClickEvent
import app.event.ShowEvent
import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.res.ResourcesCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import app.model.ReaderTheme as ColorMode
import com.blankj.utilcode.util.ToastUtils
import com.solviria.app.reader.R
import com.solviria.app.reader.Reader
import com.solviria.app.reader.model.BackgroundImageState
import com.solviria.app.reader.page.bean.BookFormat
import com.solviria.app.reader.page.bean.JumpTriggerSource
import com.solviria.app.reader.page.bean.ReadingMode
import com.solviria.app.reader.page.note.FootnotePopup
import com.solviria.app.reader.page.note.ReaderSelectionMenuController
import com.solviria.app.reader.page.note.SelectionOperateData
import com.solviria.app.reader.page.note.TranslationSelectionContext
import com.solviria.app.reader.page.uistate.JumpLocatorUiState
import com.solviria.app.reader.page.uistate.ShowEditNoteDialogUiState
import com.solviria.app.reader.preference.ReaderPreference
import com.solviria.app.reader.translation.BookTranslationController
import com.solviria.app.reader.translation.BookTranslationEnableResult
import com.solviria.app.reader.translation.BookTranslationFormat
import com.solviria.app.reader.translation.TranslationConfig
import com.solviria.app.reader.utils.ChapterProgressMapper
import com.solviria.app.reader.utils.CustomBackgroundImageProcessor
import com.solviria.app.reader.utils.extensions.resolveLanguage
import com.solviria.app.reader.widget.EditNoteDialog
import com.solviria.app.reader.widget.SettingDialogText
import com.solviria.app.reader.widget.note.NoteListActivity
import com.solviria.reader.nativ.css.override.Theme
import com.solviria.reader.nativ.legado.model.localBook.ChapterTextReader
import com.solviria.reader.nativ.navigator.NativeNavigatorFactory
import com.solviria.reader.nativ.navigator.NativeNavigatorFragment
import com.solviria.reader.nativ.navigator.NativeSelectionAdapter
import com.solviria.reader.nativ.online.OnlineChapterNavigationState
import app.reader.engine.ReaderEngineState as CssThemeConfig
import app.livedata.Event
import app.reader.highlight.Highlight as ReaderHighlight
import reader.session.OnlineReadingSource
import reader.session.prepare
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import app.log.ReaderLogger
import org.json.JSONObject
import org.readium.r2.shared.publication.Locator
import com.solviria.reader.nativ.codec.NativeChapterLocations
import com.solviria.reader.nativ.codec.NativeChapterRange
import org.readium.r2.shared.util.Url
import org.readium.r2.shared.util.cfi.CFIUtil
import org.readium.r2.shared.util.mediatype.MediaType
import com.solviria.reader.nativ.legado.model.ReadBook
import com.solviria.reader.nativ.legado.model.ReadBook as ReadBookHolder
import com.solviria.reader.nativ.legado.help.config.ReaderStyleConfig as ReadViewHolder
import selection.EnhancedSelectionData as SelectionInfo
import selection.SelectionData as SelectionSnapshot
import reader.style.ThemePalettes as ReaderThemeColors
import kotlin.math.ceil

/**
 * Implements ReaderNavigator on top of the base visual reader. Most navigation, progress and
 * styling calls are forwarded to navigatorFragment and quietly do nothing while it is null;
 * navigator() is the exception and throws.
 */
class NativeReaderFragment : VisualReaderFragment(), ReaderNavigator {

    /**
     * Set in onCreateView, either to a freshly instantiated navigator or to the one restored under
     * the "native_nav" tag. It stays null when no OnlineReadingSource is available.
     */
    private var navigatorFragment: NativeNavigatorFragment? = null
    /**
     * Chapter captured when a slider drag starts in chapter-progress mode, so the drop is mapped
     * against the chapter the drag began in. Cleared when the drag ends, including when it throws.
     */
    private var pendingChapterIndex: Int? = null
    /**
     * Flipped to true on the first onPageChanged only. This shows the online loading state once
     * and records the first-content performance stages; nothing shown here resets it.
     */
    private var firstContentReady = false

    /**
     * href of the bitmap held in backgroundBitmap. applyCustomImageBackground compares it with the
     * requested href to skip decoding the same image again.
     */
    private var backgroundImagePath: String? = null
    /**
     * Decoded custom background image. It is recycled when a load for a different href replaces
     * it; a bitmap that finishes loading after the fragment is detached is recycled instead of
     * being stored.
     */
    private var backgroundBitmap: Bitmap? = null
    /**
     * Drawable built from backgroundBitmap. getOrCreateBackgroundCache reuses it while the href
     * and both focus positions match the values recorded with it.
     */
    private var backgroundCache: BitmapFocusDrawable? = null
    /**
     * href the cached drawable was built for. When a newly loaded bitmap has a different href, the
     * cache is reset.
     */
    private var backgroundCacheKey: String? = null
    /**
     * Starts as NaN, and NaN is never equal to anything, so the cache check cannot match before a
     * drawable has been built. getOrCreateBackgroundCache stores the image state's positionX here.
     */
    private var cachedTintAlpha: Float = Float.NaN
    /**
     * Same NaN start as cachedTintAlpha. It holds the image state's positionY for the cache check.
     */
    private var cachedBlurRadius: Float = Float.NaN
    /**
     * The single in-flight background job. Each background apply cancels it first, so an older
     * image load cannot finish later and overwrite a newer choice.
     */
    private var backgroundJob: Job? = null

    /**
     * At most one footnote popup exists. A new footnote updates the open popup, and the popup's
     * dismiss listener clears this field.
     */
    private var footnotePopup: FootnotePopup? = null

    /**
     * Kept while the note editor is alive so repeated show events reuse the same dialog. The
     * dialog's dismiss callback clears it.
     */
    private var editNoteDialog: EditNoteDialog? = null

    /** Note text typed so far; reused when the edit dialog is created again. */
    private var pendingNoteText: String = ""

    /**
     * Built on first use by getSelectionMenuController. It is nulled on configuration change, so
     * the next build picks up the new context and views.
     */
    private var selectionMenuController: ReaderSelectionMenuController? = null

    /**
     * Snapshot of every argument of the last applyReadingBackground call, plus the night flag at
     * that moment. It lets font-colour changes and colour-mode restores re-apply the same
     * background with only the text colour replaced.
     */
    private data class NativeReadingBackground(
        val textColor: Int,
        val linkColor: Int,
        val backgroundColor: Int,
        val drawable: Drawable?,
        val headerFooterTextColor: Int,
        val tintAlpha: Float,
        val blurRadius: Float,
        val isNight: Boolean,
    )

    /**
     * globalPageIndex is zero-based; globalCurrentPage is the same page counted from 1. The
     * chapter pair comes from the navigator's currentChapterPageMetrics.
     */
    private data class NativeProgressMetrics(
        val globalPageIndex: Int,
        val globalCurrentPage: Int,
        val globalTotalPages: Int,
        val chapterCurrentPage: Int,
        val chapterTotalPages: Int,
    )

    /**
     * Asset path of the single cached preset drawable.
     */
    private var drawableAssetPath: String? = null
    /**
     * Drawable decoded from drawableAssetPath. It is returned as is while the path matches.
     */
    private var cachedDrawable: Drawable? = null
    /**
     * This instance's last applied background. Readers check it before the companion's
     * savedBackground; both are written together in applyReadingBackground.
     */
    private var pendingBackground: NativeReadingBackground? = null

    /**
     * Created in onViewCreated only when an OnlineReadingSource is present. It is released and
     * nulled in onDestroyView, so every use goes through a null-safe call.
     */
    private var translationController: BookTranslationController? = null

    /**
     * Holds savedBackground in the companion, so a new fragment instance can re-apply the last
     * background before any preference read finishes. restoreReadingBackground drops it when its
     * night flag differs from the target mode.
     */
    companion object {
        /** Last applied reading background, shared across fragment instances. */
        private var savedBackground: NativeReadingBackground? = null
    }

    /**
     * Resolves CFI strings to text and locators against the chapter text that ReadBook currently
     * holds. Only the chapter at durChapterIndex is consulted for text and progression.
     */
    private val nativeReaderInjector = object : ReaderInjector {
        // Returns null when ReadBook has no current chapter or the chapter has no content.
        // Otherwise TextCfi slices the text, using decodeCfiTriple to map the CFI to chapter
        // offsets.
        override suspend fun getTextWithBeforeAfterByCompleteCfi(completeCfi: String): Locator.Text? {
            val chapter = ReadBook.curTextChapter ?: return null
            val content = chapter.content ?: return null
            return TextCfi.getTextWithBeforeAfter(
                completeCfi,
                ReadBook.durChapterIndex,
                content,
                this@NativeReaderFragment::decodeCfiTriple,
            ).also {
                // A null from TextCfi is logged and passed on unchanged to the caller.
                if (it == null) {
                    ReaderLogger.warn(
                        "NativeReaderFragment",
                        "getTextWithBeforeAfterByCompleteCfi: invalid range cfi=$completeCfi",
                    )
                }
            }
        }

        override suspend fun getTextWithBeforeAfterByLocator(
            locator: Locator,
            completeCfi: String,
        ): Locator.Text? {
            // Translation-related highlights carry extra keys in otherLocations.
            val otherLocations = locator.locations.otherLocations
            val coverageMode = otherLocations["translationHighlightCoverageMode"] as? String
            // A locator with no translation start paragraph and with no coverage mode of
            // TRANSLATION_ONLY or SOURCE_AND_TRANSLATION takes the plain CFI path. Any other
            // locator asks the navigator's highlightTextForLocator, which gives null when no
            // navigator is attached.
            if (
                !otherLocations.containsKey("translationSelectionStartParagraph") &&
                coverageMode != "TRANSLATION_ONLY" &&
                coverageMode != "SOURCE_AND_TRANSLATION"
            ) {
                return getTextWithBeforeAfterByCompleteCfi(completeCfi)
            }
            return navigatorFragment?.highlightTextForLocator(locator)
        }

        override suspend fun getLocatorByCompleteCfi(completeCfi: String): Locator? {
            // Both the navigator decode and CFIUtil.parse must succeed; either failing yields
            // null.
            val (chapterIndex, charOffset, length) = decodeCfiTriple(completeCfi) ?: return null
            val parsed = CFIUtil.parse(completeCfi) ?: return null
            // Progression is the offset divided by the chapter length, and only for the current
            // chapter. For example, offset 250 in a 1000-character chapter gives 0.25. Offset
            // 1200, an empty chapter or another chapter leaves progression null.
            val progression = ReadBook.curTextChapter
                ?.takeIf { chapterIndex == ReadBook.durChapterIndex }
                ?.content
                ?.length
                ?.takeIf { ctxLen -> ctxLen > 0 && charOffset >= 0 && charOffset <= ctxLen }
                ?.let { ctxLen -> charOffset.toDouble() / ctxLen }
            // The package path and partial CFI are kept in otherLocations.
            // NativeChapterLocations.write then adds the chapter, offset and length, and a null
            // from it makes the whole result null.
            val locations = Locator.Locations(
                progression = progression,
                otherLocations = mapOf(
                    "packagePath" to parsed.parts.packagePath,
                    "partialCfi" to parsed.parts.partialPath,
                ),
            )
            val withPos = NativeChapterLocations.write(
                locations,
                NativeChapterRange(chapterIndex, charOffset, length),
            ) ?: return null
            return Locator(
                href = Url("placeholder")!!,
                mediaType = MediaType.HTML,
                locations = withPos,
            )
        }
    }

    /**
     * Hands the CFI resolver to the base class and view model, which also receive it directly for
     * underline and note actions.
     */
    override fun readerInjector(): ReaderInjector = nativeReaderInjector

    /**
     * Registered as a property initializer so it exists before the fragment starts, as the
     * activity result API requires. Non-OK results and a blank or missing locator JSON are
     * ignored; a JSON parse error is logged and no jump happens.
     */
    private val noteListLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        if (result.resultCode != Activity.RESULT_OK) return@registerForActivityResult
        val payload = result.data?.getStringExtra("extra_jump_locator_json").orEmpty()
        if (payload.isBlank()) return@registerForActivityResult
        runCatching { Locator.fromJSON(JSONObject(payload)) }
            .onSuccess { locator ->
                if (locator != null) viewModel().jumpToLocator(locator)
            }
            .onFailure { t ->
                ReaderLogger.error("NativeReaderFragment", "parse note list jump locator failed", t)
            }
    }

    /**
     * Dismisses any open menu and then drops the controller. The next selection therefore builds a
     * new controller bound to the current context and root view.
     */
    private fun resetSelectionMenu() {
        ReaderLogger.debug("NativeReaderFragment", "resetSelectionMenu")
        dismissSelectionMenu()
        selectionMenuController = null
    }

    /**
     * Hides the base selection UI, closes the controller's menu if one exists, and clears the
     * pending note draft.
     */
    private fun dismissSelectionMenu() {
        ReaderLogger.debug("NativeReaderFragment", "dismissSelectionMenu: hasController=${selectionMenuController != null}")
        hideSelectionUiBase()
        selectionMenuController?.dismissSelectionMenu()
        updatePendingNote("")
    }

    /**
     * Clearing the draft here means the next editor starts from the event's note text rather than
     * from leftover typing.
     */
    private fun dismissEditNoteDialog() {
        editNoteDialog?.dismiss()
        pendingNoteText = ""
    }

    private fun dismissNoteListDialog() {
        ReaderLogger.debug("NativeReaderFragment", "dismissNoteListDialog")
    }

    /**
     * Opens the note list activity through noteListLauncher, passing the current night mode. A
     * chosen entry comes back as a jump locator.
     */
    private fun showNoteListDialog() {
        ReaderLogger.debug("NativeReaderFragment", "showNoteListDialog")
        noteListLauncher.launch(NoteListActivity.createIntent(requireContext(), Reader.nightModeState.value))
    }

    /**
     * Centred toast shown when translation needs the network; also used for the
     * offline-without-cache result of onStartBookTranslation.
     */
    private fun showNoNetworkToast() {
        ToastUtils
            .make()
            .setGravity(Gravity.CENTER, 0, 0)
            .show(com.solviria.app.resource.R.string.str_translation_no_network)
    }

    /**
     * Builds the controller once and reuses it afterwards. The book language is resolved at build
     * time, so an existing controller keeps that language until resetSelectionMenu drops it. Menu
     * actions are routed back to this fragment's handlers.
     */
    private fun getSelectionMenuController(): ReaderSelectionMenuController {
        selectionMenuController?.let { return it }
        val controller =
            ReaderSelectionMenuController(
                context = requireContext(),
                lifecycleScope = lifecycleScope,
                parentView = binding.root,
                fragmentManager = childFragmentManager,
                translateFragmentManager = requireActivity().supportFragmentManager,
                activityViewModel = viewModel(),
                bookLang = viewModel().resolveReadingSource()
                    ?.resolveLanguage(),
                onUnderline = this::onUnderlineSelection,
                onCancelUnderline = this::onCancelUnderlineSelection,
                onAddNote = this::onAddNoteSelection,
                onModifyNote = this::onModifyNoteSelection,
                onClickNoteText = this::onClickNoteTextSelection,
                onAiConversation = this::forwardSelectionAction,
                clearSelection = this::clearPendingNote,
                tag = "NativeReaderFragment",
            )
        selectionMenuController = controller
        return controller
    }

    /**
     * Throws until onCreateView has assigned navigatorFragment. Callers such as onViewCreated rely
     * on the navigator having been committed first.
     */
    override fun navigator(): NativeNavigatorFragment =
        navigatorFragment ?: throw IllegalArgumentException("NativeNavigatorFragment not yet attached")

    /**
     * Adapts the navigator's callbacks: decoration taps, links, footnotes, selections and load
     * failure are forwarded to this fragment's handlers.
     */
    private fun createNavigatorListener(): NativeNavigatorFragment.Listener {
        return object : NativeNavigatorFragment.Listener {
            override fun onDecorationActivated(decorationId: String, locator: Locator, columnRect: Rect) {
                ReaderLogger.debug(
                    "NativeReaderFragment",
                    "onDecorationActivated id=$decorationId locator=$locator rect=$columnRect",
                )
                handleDecorationTap(decorationId, columnRect)
            }

            override fun onExternalLink(url: String) {
                ReaderLogger.debug("NativeReaderFragment", "onExternalLink url=$url")
                openExternalLink(url)
            }

            override fun onFootnoteActivated(content: NativeNavigatorFragment.FootnoteContent, anchorRect: Rect) {
                ReaderLogger.debug(
                    "NativeReaderFragment",
                    "onFootnoteActivated title=${content.title} htmlLen=${content.html.length} anchor=$anchorRect",
                )
                showFootnotePopup(content, anchorRect)
            }

            override fun onFootnoteJumped(fromLocator: Locator, toLocator: Locator) {
                ReaderLogger.debug("NativeReaderFragment", "onFootnoteJumped from=$fromLocator to=$toLocator")
            }

            /**
             * Does nothing when already detached. Otherwise it shows a failure toast and finishes
             * the hosting activity, since there is nothing to read.
             */
            override fun onInitialContentLoadFailed() {
                val activity = activity ?: return
                Toast.makeText(
                    activity,
                    com.solviria.app.resource.R.string.str_online_book_open_failed,
                    Toast.LENGTH_SHORT,
                ).show()
                activity.finish()
            }

            /**
             * Logs only the first 40 characters of the selection, then builds the selection menu
             * from the native selection data.
             */
            override fun onSelection(data: NativeSelectionAdapter.EnhancedSelectionData) {
                ReaderLogger.debug(
                    "NativeReaderFragment",
                    "onSelection text=${data.selectedText.take(40)}…  cfi=${data.parsedCfi}",
                )
                handleNativeSelection(data)
            }

            /**
             * A cancelled selection and a transient menu dismiss both close the menu and clear the
             * pending note draft.
             */
            override fun onSelectionCancelled() {
                ReaderLogger.debug("NativeReaderFragment", "onSelectionCancelled")
                dismissSelectionMenu()
            }

            override fun onSelectionMenuTransientDismiss() {
                ReaderLogger.debug("NativeReaderFragment", "onSelectionMenuTransientDismiss")
                dismissSelectionMenu()
            }
        }
    }

    /**
     * Nothing is shown without a root view. An open popup is updated in place (its anchor is not
     * moved); a new popup registers itself to clear footnotePopup when dismissed.
     */
    private fun showFootnotePopup(content: NativeNavigatorFragment.FootnoteContent, anchorRect: Rect) {
        val root = view ?: return
        val existing = footnotePopup
        if (existing != null) {
            existing.updateContent(content)
            return
        }
        val popup = FootnotePopup(requireActivity())
        popup.setLinkClickListener { href -> onFootnoteNestedLinkTapped(popup, href) }
        popup.setDismissListener {
            footnotePopup = null
        }
        popup.show(root, content, anchorRect)
        footnotePopup = popup
    }

    /**
     * Only http and https links inside a footnote close the popup and leave the app. Any other
     * href is logged and otherwise ignored here.
     */
    private fun onFootnoteNestedLinkTapped(popup: FootnotePopup, url: String) {
        ReaderLogger.debug("NativeReaderFragment", "FootnotePopup nested link tapped: $url")
        if (url.startsWith("http://") || url.startsWith("https://")) {
            popup.dismiss()
            openExternalLink(url)
        }
    }

    /**
     * valueOf needs the exact constant name, so an unknown or differently cased value, such as a
     * lowercase spelling, falls back to AUTO.
     */
    private fun parseFootnoteForceMode(value: String): NativeNavigatorFragment.FootnoteForceMode =
        runCatching { NativeNavigatorFragment.FootnoteForceMode.valueOf(value) }
            .getOrDefault(NativeNavigatorFragment.FootnoteForceMode.AUTO)

    private fun openExternalLink(url: String) {
        val uri = runCatching { Uri.parse(url) }.getOrNull()
        val scheme = uri?.scheme?.lowercase()
        if (uri == null || scheme.isNullOrBlank()) {
            ReaderLogger.warn("NativeReaderFragment", "external link URL malformed; ignoring: $url")
            return
        }
        val category = scheme == "http" || scheme == "https"
        val intent = Intent(Intent.ACTION_VIEW, uri).apply {
            if (category) {
                addCategory(Intent.CATEGORY_BROWSABLE)
            }
            // FLAG_ACTIVITY_NEW_TASK replaces any flags set earlier on this intent.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
        }
        try {
            startActivity(intent)
        } catch (error: ActivityNotFoundException) {
            ReaderLogger.warn(
                "NativeReaderFragment",
                "no handler available for url=$url scheme=$scheme",
            )
            Toast.makeText(
                requireContext(),
                when (scheme) {
                    "mailto" -> "未找到可处理邮件链接的应用"
                    "sms", "smsto" -> "未找到可发送短信的应用"
                    "tel" -> "未找到可拨号的应用"
                    else -> "未找到可打开链接的浏览器"
                },
                Toast.LENGTH_SHORT,
            ).show()
        }
    }

    /**
     * Offers a fixed list of charsets, with the detector's guess preselected.
     */
    private fun showEncodingDialog(bestGuess: String) {
        val encodings = arrayOf("UTF-8", "GBK", "GB18030", "Big5", "Shift_JIS", "EUC-KR", "ISO-8859-1")
        // A guess not in the list gives -1 from indexOf, which is raised to 0, so UTF-8 is
        // preselected.
        val defaultIndex = encodings.indexOf(bestGuess).coerceAtLeast(0)
        // Tracks the last tapped radio item; the positive button reloads with it, and cancel
        // changes nothing.
        var choice = encodings[defaultIndex]
        AlertDialog.Builder(requireContext())
            .setTitle("文本编码检测置信度较低")
            .setSingleChoiceItems(encodings, defaultIndex) { _, which ->
                choice = encodings[which]
            }
            .setPositiveButton("确定") { _, _ ->
                ReaderLogger.debug("NativeReaderFragment", "encoding selected: $choice")
                reloadBookWithCharset(choice)
            }
            .setNegativeButton("取消", null)
            .show()
    }

    /**
     * Sets the charset on ReadBook's book, drops the shared ChapterTextReader instance, and then
     * asks the navigator to reload. The charset is written before the reload starts. Nothing
     * happens when ReadBook has no book.
     */
    private fun reloadBookWithCharset(charset: String) {
        val book = ReadBook.book ?: return
        book.charset = charset
        ChapterTextReader.clearInstance()
        navigatorFragment?.reloadBook()
    }

    /**
     * Needs the active read view and both the first and last selection rects; without them no menu
     * is shown. The result is one SelectionOperateData passed to the shared menu.
     */
    private fun handleNativeSelection(data: NativeSelectionAdapter.EnhancedSelectionData) {
        val readView = NativeNavigatorFragment.activeReadView ?: return
        val (firstRect, lastRect) = readView.selectionFirstAndLastRect
        if (firstRect == null || lastRect == null) {
            ReaderLogger.warn(
                "NativeReaderFragment",
                "handleNativeSelection: rect missing → skip menu",
            )
            return
        }
        val snapshot = SelectionSnapshot(
            firstRect,
            lastRect,
            false,
            Locator.Text(data.ctxBefore, data.selectedText, data.ctxAfter),
            "",
        )
        // A blank or unparsable CFI leaves parsedRange null. The menu still opens with
        // CFIUtil.empty(), but underline and play-this are turned off.
        val parsedRange = data.parsedCfi.takeUnless { it.isBlank() }
            ?.let { raw -> runCatching { CFIUtil.parse(raw) }.getOrNull() }
        val parsed = parsedRange ?: CFIUtil.empty()
        val selectionInfo = SelectionInfo(snapshot, data.parsedCfi, parsed, data.locator)
        // Sentence context around the selection in the navigator's chapter text. It feeds both the
        // translation context and the play-this fallback, and is null without a navigator.
        val sentenceCtx = navigatorFragment?.createSentenceContextAt(
            data.chapterIndex,
            data.selectStartPos,
            data.sourceSelectionLength,
            viewModel().resolveReadingSource(),
        )
        val isEpub = (viewModel().getRepositoryInfo() as? OnlineReadingSource)?.bookFormat == BookFormat.EPUB
        val selectionDecorationInfo = viewModel().getSelectionCfiRelations(parsed, data.locator)
        val isSpeaking = viewModel().ttsViewModel?.isPlaybackPaused() == true // true while playing
        val isReadUseAllowed = !isSpeaking
        val isTtsPlayingOrPlaySupport = viewModel().isFocused()
        // Underline and play-this need an EPUB book and a parsed range; for example, a TXT book
        // never offers them from a fresh selection.
        val isNavigateToTtsSupport = isEpub && parsedRange != null
        val translationParagraphIndex = data.translationSourceParagraphIndex
        // For a selection inside translated text, play-this starts at the source paragraph's
        // beginning. Otherwise it starts at the sentence locator, and it is null if neither can be
        // built.
        val fallbackTextLocator = translationParagraphIndex?.let { paragraphIndex ->
            navigatorFragment?.createSourceParagraphStartLocator(
                data.chapterIndex,
                paragraphIndex.toInt(),
                viewModel().resolveReadingSource(),
            )
        } ?: sentenceCtx?.locator
        // Unlike a highlight tap, this path also passes the selection-handle bounds, so the menu
        // can position itself around the handles.
        val selectionOperateData = SelectionOperateData(
            renderView = readView,
            selectionData = selectionInfo,
            groupedRelations = selectionDecorationInfo,
            enableUnderlineMenu = isNavigateToTtsSupport,
            enablePlayThis = isNavigateToTtsSupport && isReadUseAllowed,
            shouldShowAskAi = viewModel().isFeatureEnabled(),
            hasTtsService = isTtsPlayingOrPlaySupport,
            playThisLocator = fallbackTextLocator,
            translationContext = sentenceCtx?.let { current ->
                TranslationSelectionContext(
                    current.sentence,
                    current.selectedTextStartInSentence,
                    data.selectedText.length,
                )
            },
            selectionInteractionBoundsInWindow = readView.getSelectionHandleBoundsInWindow(),
        )
        showSelectionMenu(selectionOperateData)
    }

    /** Open the shared selection menu with the given operate data. */
    private fun showSelectionMenu(selectionOperateData: SelectionOperateData) {
        getSelectionMenuController().showSelectionMenu(selectionOperateData)
    }

    /**
     * The view-model call runs only after the login check. Dismissing the selection and the
     * analytics event happen whether or not the user is logged in.
     */
    private fun onUnderlineSelection(
        selectionOperateData: SelectionOperateData,
        dismissMenu: () -> Unit,
    ) {
        ReaderLogger.debug("NativeReaderFragment", "onUnderline")
        viewModel().runIfLoggedIn(requireActivity()) {
            viewModel().handleClickAddUnderline(selectionOperateData, nativeReaderInjector)
        }
        dismissSelectionAndRedraw()
        Reader.emitAnalytics(ClickEvent("ReaderBubble_Click_Highlight"))
    }

    /**
     * Same flow as underlining: a login-gated cancel, then an unconditional dismiss and analytics
     * event.
     */
    private fun onCancelUnderlineSelection(
        selectionOperateData: SelectionOperateData,
        dismissMenu: () -> Unit,
    ) {
        ReaderLogger.debug("NativeReaderFragment", "onCancelUnderline")
        viewModel().runIfLoggedIn(requireActivity()) {
            viewModel().handleClickCancelUnderline(selectionOperateData)
        }
        dismissSelectionAndRedraw()
        Reader.emitAnalytics(ClickEvent("ReaderBubble_Click_Highlight"))
    }

    /**
     * Does not dismiss the selection itself. The editor dialog opened through
     * showEditNoteDialogEvent dismisses it when the note is submitted.
     */
    private fun onAddNoteSelection(selectionOperateData: SelectionOperateData) {
        ReaderLogger.debug("NativeReaderFragment", "onAddNote")
        viewModel().runIfLoggedIn(requireActivity()) {
            viewModel().handleClickAddOrModifyNoteMenu(selectionOperateData, nativeReaderInjector)
        }
        Reader.emitAnalytics(ClickEvent("ReaderBubble_Click_AddNote"))
    }

    /**
     * Adding and modifying share one view-model entry point; the view model decides between them
     * from the operate data.
     */
    private fun onModifyNoteSelection(selectionOperateData: SelectionOperateData) {
        ReaderLogger.debug("NativeReaderFragment", "onModifyNote")
        viewModel().runIfLoggedIn(requireActivity()) {
            viewModel().handleClickAddOrModifyNoteMenu(selectionOperateData, nativeReaderInjector)
        }
        Reader.emitAnalytics(ClickEvent("ReaderBubble_Click_AddNote"))
    }

    /**
     * clickedHighlight is set only on the highlight-tap path (handleDecorationTap), so for a fresh
     * text selection this only dismisses.
     */
    private fun onClickNoteTextSelection(
        selectionOperateData: SelectionOperateData,
        dismissMenu: () -> Unit,
    ) {
        ReaderLogger.debug("NativeReaderFragment", "onClickNoteText")
        selectionOperateData.clickedHighlight?.let { highlight ->
            viewModel().clickNoteTextInSelectionMenuPopup(highlight)
        }
        dismissSelectionAndRedraw()
    }

    /**
     * Passes the remaining menu actions, such as the AI conversation, to the base class handler.
     */
    private fun forwardSelectionAction(
        selectionOperateData: SelectionOperateData,
        dismissMenu: () -> Unit,
    ) {
        handleSelectionMenuAction(selectionOperateData, dismissMenu)
    }

    /** Ask AI from the selection menu: the selection UI goes away and the AI conversation opens on the selection once the fragment is resumed. */
    /**
     * Called when the user taps a painted highlight: resolves the highlight,
     * rebuilds its surrounding text and opens the operate menu at the tapped rect.
     */
    private fun handleDecorationTap(decorationId: String, columnRect: Rect) {
        // Regular highlights are looked up first and translation highlights second; an unknown id
        // is logged and ignored.
        val highlight =
            viewModel().findHighlightById(decorationId)
                ?: viewModel().findTranslationHighlight(decorationId)
        if (highlight == null) {
            ReaderLogger.warn(
                "NativeReaderFragment",
                "handleDecorationTap: highlight not found id=$decorationId",
            )
            return
        }
        val readView = NativeNavigatorFragment.activeReadView ?: return
        // Uses the chapter text ReadBook currently holds, or empty text when no chapter is loaded.
        val chapterText = ReadBook.curTextChapter?.content.orEmpty()
        val text = highlight.originalText
        val anchor = findHighlightAnchor(chapterText, highlight)
        // Up to 16 characters either side of the highlight become its surrounding context, clipped
        // to the chapter. For example, anchor 40, text length 10 and a 55-character chapter give a
        // prefix of characters 24–40 and a suffix of only 50–55. An unknown anchor gives empty
        // context.
        val prefix = if (anchor >= 0) {
            chapterText.substring((anchor - 16).coerceAtLeast(0), anchor)
        } else {
            ""
        }
        val suffix = if (anchor >= 0) {
            chapterText.substring(
                (text.length + anchor).coerceAtMost(chapterText.length),
                (text.length + anchor + 16).coerceAtMost(chapterText.length),
            )
        } else {
            ""
        }
        // The tapped column rect is used as both the first and last rect, so the menu anchors to
        // that column.
        val rect = RectF(columnRect)
        val snapshot = SelectionSnapshot(
            rect,
            rect,
            false,
            Locator.Text(prefix, text, suffix),
            "",
        )
        val selectionInfo = SelectionInfo(snapshot, highlight.completeCfi, highlight.parsedCfi, highlight.locator)
        val isEpub = (viewModel().getRepositoryInfo() as? OnlineReadingSource)?.bookFormat == BookFormat.EPUB
        // The sentence context needs a known anchor; without it, translation context and the
        // sentence fallback locator are both absent.
        val tapSentenceCtx = if (anchor >= 0) {
            navigatorFragment?.createSentenceContextAt(
                ReadBook.durChapterIndex,
                anchor,
                text.length,
                viewModel().resolveReadingSource(),
            )
        } else {
            null
        }
        if (tapSentenceCtx == null) {
            ReaderLogger.warn(
                "NativeReaderFragment",
                "handleDecorationTap: sentence context unavailable, anchor=$anchor, textLength=${text.length}",
            )
        }
        val selectionDecorationInfo = viewModel().getSelectionCfiRelations(highlight.parsedCfi, highlight.locator)
        val isSpeaking = viewModel().ttsViewModel?.isPlaybackPaused() == true // true while playing
        val isReadUseAllowed = !isSpeaking
        val isTtsPlayingOrPlaySupport = viewModel().isFocused()
        // Translation highlights record their source start paragraph in otherLocations; it may
        // arrive as any Number, so it is converted to Int.
        val tapTranslationParagraphIndex =
            (highlight.locator.locations.otherLocations["translationSelectionStartParagraph"] as? Number)?.toInt()
        val fallbackTextLocator = tapTranslationParagraphIndex?.let { paragraphIndex ->
            navigatorFragment?.createSourceParagraphStartLocator(
                ReadBook.durChapterIndex,
                paragraphIndex,
                viewModel().resolveReadingSource(),
            )
        } ?: tapSentenceCtx?.locator
        // Here the underline and play-this options depend only on EPUB format, not on a parsed
        // range. clickedHighlight lets the menu offer cancel, modify and note-text actions.
        val selectionOperateData = SelectionOperateData(
            renderView = readView,
            selectionData = selectionInfo,
            groupedRelations = selectionDecorationInfo,
            clickedHighlight = highlight,
            enableUnderlineMenu = isEpub,
            enablePlayThis = isEpub && isReadUseAllowed,
            shouldShowAskAi = viewModel().isFeatureEnabled(),
            hasTtsService = isTtsPlayingOrPlaySupport,
            playThisLocator = fallbackTextLocator,
            translationContext = tapSentenceCtx?.let { current ->
                TranslationSelectionContext(
                    current.sentence,
                    current.selectedTextStartInSentence,
                    text.length,
                )
            },
        )
        showSelectionMenu(selectionOperateData)
    }

    /**
     * Finds the highlight's start offset in the current chapter text, or -1. Strategies are tried
     * in order: empty text gives -1. A translation highlight uses its stored chapter-range start
     * when it is for this chapter and lies within 0..length. Otherwise the CFI start is used when
     * it is in this chapter and inside the text. Then the stored "before" context plus the text is
     * searched. Last comes the first plain occurrence of the text.
     */
    private fun findHighlightAnchor(chapterText: String, highlight: ReaderHighlight): Int {
        val selectedText = highlight.originalText
        if (selectedText.isEmpty()) return -1

        if (highlight.locator.locations.otherLocations.containsKey("translationSelectionStartParagraph")) {
            val paragraphStart = NativeChapterLocations.read(highlight.locator.locations)
                ?.takeIf { it.chapterIndex == ReadBook.durChapterIndex }
                ?.startOffset
            // A translation highlight never falls through to the text searches, even when its
            // stored offset is rejected.
            return paragraphStart?.takeIf { it >= 0 && it <= chapterText.length }
                ?: -1
        }

        val cfiStart = decodeCfiTriple(highlight.completeCfi)
            ?.takeIf { it.first == ReadBook.durChapterIndex }
            ?.second
        if (cfiStart != null && cfiStart in chapterText.indices) {
            return cfiStart
        }

        val beforeText = highlight.locator.text.before.orEmpty()
        if (beforeText.isNotEmpty()) {
            // Searching with the preceding context picks the right copy of repeated text. For
            // example, with before "he said " and text "yes", the anchor is the match start plus
            // 8.
            val markerStart = chapterText.indexOf(beforeText + selectedText)
            if (markerStart >= 0) return markerStart + beforeText.length
        }

        // This fallback returns the first occurrence, which may be a different copy of the same
        // words.
        return chapterText.indexOf(selectedText)
    }

    /**
     * Wraps the navigator's CFI decoding into (chapter index, start offset, endOffset). It returns
     * null without a navigator, for an undecodable CFI, or when the range has no endOffset.
     */
    private fun decodeCfiTriple(cfi: String): Triple<Int, Int, Int>? {
        val range = navigatorFragment?.decodeCfiRange(cfi) ?: return null
        val length = range.endOffset ?: return null
        return Triple(range.chapterIndex, range.startOffset, length)
    }

    /** Show the shared note-editor dialog. */
    private fun showEditNoteDialog(
        noteText: String?,
        quote: String,
        chapterTitle: String?,
        pagePosition: Int?,
        actionAfterClickSubmitBtn: (String) -> Unit,
    ) {
        // An existing dialog is shown again unchanged. A new one starts from the unsaved draft
        // when there is one, else from the note's current text.
        val dlg = editNoteDialog ?: run {
            val initial = pendingNoteText.ifEmpty { noteText.orEmpty() }
            val fresh = EditNoteDialog.newInstance(
                quote,
                initial,
                chapterTitle,
                pagePosition,
            )
            // Every edit is copied to pendingNoteText, so the draft survives the dialog being
            // recreated.
            fresh.setOnContentChangedListener { draft -> pendingNoteText = draft }
            // On submit, the caller's action runs first, then the menu and selection are cleared.
            fresh.setOnSubmitListener { text ->
                actionAfterClickSubmitBtn(text)
                dismissSelectionAndRedraw()
            }
            fresh.setDismissCallback { editNoteDialog = null }
            editNoteDialog = fresh
            fresh
        }
        // showNow commits synchronously, so the dialog is added before this returns.
        dlg.showNow(childFragmentManager, "addNoteDialog")
    }

    /**
     * Single writer of the draft text, used both to store typing and to clear it.
     */
    private fun updatePendingNote(text: String) {
        ReaderLogger.debug("NativeReaderFragment", "updateCurrentPendingAddNoteText: text=$text")
        pendingNoteText = text
    }

    /** Reset the pending note text. */
    private fun clearPendingNote() {
        updatePendingNote("")
    }

    /** Open the note-list panel. */
    private fun openNoteList() {
        viewModel().showNoteList()
    }

    /** Show or hide the reader's menus (a tap in the page's middle). */
    private fun toggleMenu() {
        viewModel().toggleMenu()
    }

    /** Inspect the menu-bar state. */
    private fun isMenuExpanded(): Boolean = viewModel().getToggleState().value

    /** Inspect the selection-menu visibility. */
    private fun isSelectionMenuVisible(): Boolean = selectionMenuController?.isSelectionMenuShowing() == true

    /**
     * Closes the menu, then clears the highlighted selection on the active read view if one
     * exists.
     */
    private fun dismissSelectionAndRedraw() {
        dismissSelectionMenu()
        NativeNavigatorFragment.activeReadView?.clearSelection()
    }

    /**
     * getContentIfNotHandled yields each event once, so a redelivered event after recreation does
     * not jump again.
     */
    private fun onJumpLocatorEvent(event: Event<JumpLocatorUiState>) {
        val state = event.getContentIfNotHandled() ?: return
        jumpToLocator(state.locator, state.animated)
    }

    /**
     * Showing the editor needs a non-empty quote and a submit action; either missing is logged and
     * nothing is shown. A hide event dismisses the dialog and clears the draft.
     */
    private fun onEditNoteDialogEvent(event: Event<ShowEditNoteDialogUiState>) {
        val state = event.getContentIfNotHandled() ?: return
        if (state.show) {
            val quote = state.quote
            if (quote.isNullOrEmpty()) {
                ReaderLogger.error("NativeReaderFragment", "showEditNoteDialogEvent: quote is null or empty")
                return
            }
            val action = state.actionAfterClickSubmitBtn
            if (action == null) {
                ReaderLogger.error("NativeReaderFragment", "showEditNoteDialogEvent: action is null")
                return
            }
            showEditNoteDialog(state.noteText, quote, state.chapterTitle, state.pagePosition, action)
        } else {
            dismissEditNoteDialog()
        }
    }

    /**
     * The Boolean event's content chooses between showing and dismissing the note list; handled
     * events are skipped.
     */
    private fun onNoteListEvent(event: Event<Boolean>) {
        val show = event.getContentIfNotHandled() ?: return
        if (show) {
            showNoteListDialog()
        } else {
            dismissNoteListDialog()
        }
    }

    /**
     * Runs in a coroutine because the font preferences are read through suspending calls. The
     * background comes from pendingBackground or savedBackground; with neither, nothing changes.
     * In auto mode the colour is derived from the custom image when one with an href is saved,
     * else from the background colour.
     */
    private fun restoreNativeFontColor() {
        viewLifecycleOwner.lifecycleScope.launch {
            val background = pendingBackground ?: savedBackground ?: return@launch
            val isAutoFontColor = ReaderPreference.isFontColorAuto()
            val backgroundImageState = ReaderPreference.getCustomBackgroundImageState().takeIf { it.hasHref }
            val textColor = if (isAutoFontColor) {
                resolveBackgroundTextColor(
                    background.backgroundColor,
                    backgroundImageState,
                )
            } else {
                ReaderPreference.getFontColor()
            }
            applyNativeFontColorValue(textColor)
        }
    }

    /**
     * Previews the automatic colour without saving anything; the dialog's cancel path calls
     * restoreNativeFontColor to undo it.
     */
    private fun previewNativeAutoFontColor() {
        viewLifecycleOwner.lifecycleScope.launch {
            val source = pendingBackground ?: savedBackground ?: return@launch
            val backgroundImageState = ReaderPreference.getCustomBackgroundImageState().takeIf { it.hasHref }
            applyNativeFontColorValue(resolveBackgroundTextColor(source.backgroundColor, backgroundImageState))
        }
    }

    /**
     * Applies the chosen colour directly, without saving it.
     */
    private fun previewNativeFontColor(textColor: Int) {
        applyNativeFontColorValue(textColor)
    }

    /**
     * The preference is saved before the auto branch runs restoreNativeFontColor, which reads the
     * auto flag back from preferences.
     */
    private fun applyNativeFontColor(auto: Boolean, textColor: Int) {
        viewLifecycleOwner.lifecycleScope.launch {
            ReaderPreference.saveFontColor(auto, textColor)
            if (auto) {
                restoreNativeFontColor()
            } else {
                applyNativeFontColorValue(textColor)
            }
        }
    }

    /** Re-apply the current reading background with a new text color. */
    private fun applyNativeFontColorValue(textColor: Int) {
        // Re-applies the stored background with only the text colour replaced. Chrome is not
        // synced, and nothing happens when no background has been applied yet.
        val background = pendingBackground ?: savedBackground ?: return
        applyReadingBackground(
            textColor = textColor,
            linkColor = background.linkColor,
            backgroundColor = background.backgroundColor,
            drawable = background.drawable,
            headerFooterTextColor = background.headerFooterTextColor,
            syncCustomChrome = false,
            backgroundTintAlpha = background.tintAlpha,
            backgroundBlurRadius = background.blurRadius,
        )
    }

    /**
     * Clears the selection on the active read view only; the menu and draft are left as they are.
     */
    override fun clearNavigatorSelection() {
        ReaderLogger.debug("NativeReaderFragment", "clearNavigatorSelection")
        NativeNavigatorFragment.activeReadView?.clearSelection()
    }

    override fun dismissSelection() {
        dismissSelectionAndRedraw()
    }

    /**
     * The menu's popup was built for the old configuration, so it is dropped and built again on
     * the next selection.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        resetSelectionMenu()
    }

    /**
     * The child fragment factory has to be installed before super.onCreate, because that call
     * restores child fragments through the factory.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        val initData = viewModel().getRepositoryInfo() as? OnlineReadingSource
        ReaderLogger.debug(
            "NativeBoot",
            "NativeReaderFragment.onCreate initDataIsNative=${initData != null} actualType=" +
                viewModel().getRepositoryInfo()?.javaClass?.simpleName,
        )
        // Without an OnlineReadingSource, a dummy factory still lets restored children be created,
        // and then the activity is finished.
        if (initData == null) {
            childFragmentManager.fragmentFactory = NativeNavigatorFragment.createDummyFactory()
            super.onCreate(savedInstanceState)
            ReaderLogger.error("NativeReaderFragment", "NativeReaderInitData missing; finishing activity")
            ReaderLogger.error("NativeBoot", "NativeReaderFragment.onCreate initData is null → finish()")
            requireActivity().finish()
            return
        }
        // Blocks the main thread until ReadBook is prepared and the native style is loaded into
        // the style config, so both are ready before the factory and navigator use them.
        runBlocking {
            ReadBookHolder.prepare(initData, this@NativeReaderFragment)
            ReaderPreference.loadNativeStyleInto(ReadViewHolder)
        }
        ReaderLogger.debug(
            "NativeReaderFragment",
            "onCreate bookFormat=${initData.bookFormat} startLocator=${initData.initialLocation?.href ?: "<null>"}" +
                " footnoteForceMode=${initData.footnoteForceMode}",
        )
        ReaderLogger.debug(
            "NativeBoot",
            "NativeReaderFragment.onCreate bookFormat=${initData.bookFormat} bookFilePath=${initData.bookFilePath}" +
                " startLocator=${initData.initialLocation?.href}",
        )
        // The factory carries the publication, file path and online chapter source. Its listener
        // and initial location are baked into every navigator it creates.
        val factory = NativeNavigatorFactory(initData.publication, initData.bookFilePath, initData.onlineChapterSource)
        childFragmentManager.fragmentFactory = factory.createFragmentFactory(
            initData.initialLocation,
            createNavigatorListener(),
            object : NativeNavigatorFragment.PaginationListener {
                // Navigation state is always forwarded to the view model; a FAILED status also
                // shows a load-failed toast.
                override fun onOnlineChapterNavigationState(state: OnlineChapterNavigationState) {
                    viewModel().updateOnlineChapterNavigationState(state)
                    if (state.status == OnlineChapterNavigationState.Status.FAILED) {
                        Toast.makeText(
                            requireContext(),
                            com.solviria.app.resource.R.string.str_load_failed,
                            Toast.LENGTH_SHORT,
                        ).show()
                    }
                }

                // Runs for every page turn in this order: translation viewport update, listen-read
                // sync notice, the page-turned hook, first-content bookkeeping, search service
                // attachment, then the progress report.
                override fun onPageChanged(locator: Locator) {
                    translationController?.onViewportChanged()
                    viewModel().getListenReadSyncManager().onUserScroll("Native page turn")
                    viewModel().onPageTurned()
                    // Falls back to ReadBook's current chapter when the locator carries no native
                    // chapter range.
                    val chapterIndex = NativeChapterLocations.read(locator.locations)?.chapterIndex ?: ReadBook.durChapterIndex
                    if (!firstContentReady) {
                        firstContentReady = true
                        (activity as? ReaderActivity)?.showOnlineLoading()
                        OpenPerfTracker.markStage("first_content_ready", "chapterIndex=$chapterIndex")
                        view?.postOnAnimation { OpenPerfTracker.markFirstStage("first_content_frame") }
                    }
                    val service = navigatorFragment?.nativeSearchService
                    // The search service is attached on the first page change after it exists (a web
                    // book's pages too, which are not reported below), or after its catalogue update made a new one.
                    if (service != null && viewModel().getSearchSubViewModel().getSearchServiceValue() !== service) {
                        viewModel().getSearchSubViewModel().setSearchService(service)
                    }
                    val nav = navigatorFragment
                    // When the navigator says this locator may not be persisted, the progress
                    // report is skipped. The earlier steps of this callback have already run.
                    if (nav != null && !nav.mayPersistCurrentProgress(locator)) {
                        ReaderLogger.warn("NativeReaderFragment", "当前位置缺少精确坐标，跳过持久化")
                        return
                    }
                    // Page index falls back from the metrics, to the navigator's displayed index,
                    // to 0; the total falls back the same way. For example, with an estimated
                    // total of 0 the metrics are null, and the report is flagged as imprecise
                    // through the final argument.
                    val metrics = buildProgressMetrics(locator)
                    val pageIndex = metrics?.globalPageIndex
                        ?: navigatorFragment?.displayedGlobalPageIndex(locator)
                        ?: 0
                    Log.d(
                        "NavFlipDbg",
                        "paginationListener.onPageChanged pageIndex=$pageIndex href=${locator.href}" +
                            " progression=${locator.locations.progression} title=${locator.title}",
                    )
                    val totalPages = metrics?.globalTotalPages
                        ?: navigatorFragment?.totalPagesEstimated()
                        ?: 0
                    viewModel().onPageChanged(
                        pageIndex,
                        totalPages,
                        locator,
                        metrics?.chapterCurrentPage,
                        metrics?.chapterTotalPages,
                        metrics != null,
                    )
                }

                // Forwards table-of-contents changes from the navigator to the view model.
                override fun onTableOfContentsChanged() {
                    viewModel().onTableOfContentsChanged()
                }
            },
        )
        // super.onCreate runs only after the factory is in place; see the note at the start of
        // this method.
        super.onCreate(savedInstanceState)
        ReaderLogger.debug("NativeBoot", "NativeReaderFragment.onCreate childFragmentManager.fragmentFactory installed")
    }

    /**
     * On a fresh start, the navigator is instantiated through the factory so it gets the listener
     * and initial location. It is then configured and committed with commitNow, which makes it
     * available synchronously to onViewCreated.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = super.onCreateView(inflater, container, savedInstanceState)
        if (savedInstanceState == null) {
            val initData = viewModel().getRepositoryInfo() as? OnlineReadingSource
            ReaderLogger.debug("NativeBoot", "NativeReaderFragment.onCreateView initDataNullForCommit=${initData == null}")
            if (initData != null) {
                val navigator = childFragmentManager.fragmentFactory
                    .instantiate(requireActivity().classLoader, NativeNavigatorFragment::class.java.name)
                    as NativeNavigatorFragment
                // Footnote mode and the lambdas are set before the commit, so the navigator has
                // them from its first lifecycle callback.
                navigator.footnoteForceMode = parseFootnoteForceMode(initData.footnoteForceMode)
                navigator.menuExpandedProvider = { isMenuExpanded() }
                navigator.selectionMenuVisibleProvider = { isSelectionMenuVisible() }
                navigator.onMenuToggleRequested = { toggleMenu() }
                navigator.onUserTouchStateChanged = { touching ->
                    viewModel().getListenReadSyncManager().updateInterventionSource(InterventionSource.TOUCH, touching)
                }
                navigator.onUserVerticalScroll = {
                    viewModel().getListenReadSyncManager().onUserScroll("Native vertical scroll")
                }
                navigatorFragment = navigator
                // Content preparation is started in the fragment's lifecycle scope before the
                // transaction is committed.
                lifecycleScope.launch {
                    navigator.prepareContent()
                }
                val transaction = childFragmentManager.beginTransaction()
                transaction.add(R.id.fragment_content_container, navigator, "native_nav")
                // commitNow attaches the navigator immediately, rather than at a later frame.
                transaction.commitNow()
                OpenPerfTracker.markStage("navigator_fragment_committed", "type=NativeNavigatorFragment")
                ReaderLogger.debug(
                    "NativeBoot",
                    "NativeReaderFragment.onCreateView NativeNavigatorFragment committed into fragment_content_container",
                )
            }
        } else {
            // After recreation, the navigator is found by its tag. Its callback lambdas are
            // assigned again because they refer to this new fragment instance.
            val restored = childFragmentManager.findFragmentByTag("native_nav") as? NativeNavigatorFragment
            navigatorFragment = restored
            if (restored != null) {
                restored.menuExpandedProvider = { isMenuExpanded() }
                restored.selectionMenuVisibleProvider = { isSelectionMenuVisible() }
                restored.onMenuToggleRequested = { toggleMenu() }
                restored.onUserTouchStateChanged = { touching ->
                    viewModel().getListenReadSyncManager().updateInterventionSource(InterventionSource.TOUCH, touching)
                }
                restored.onUserVerticalScroll = {
                    viewModel().getListenReadSyncManager().onUserScroll("Native vertical scroll")
                }
            }
            ReaderLogger.debug(
                "NativeBoot",
                "NativeReaderFragment.onCreateView restored navigatorFragment=${navigatorFragment != null}",
            )
        }
        return view
    }

    /**
     * Stops the reading timer whenever the fragment pauses.
     */
    override fun onPause() {
        super.onPause()
        Reader.readingTimer().pause()
    }

    /**
     * Reloads the translation config on every resume. It enables the controller when the config is
     * on and the controller is off, updates it when both are on, and disables it when the config
     * is off and the controller is on. resume() is then called in all three cases.
     */
    override fun onResume() {
        super.onResume()
        viewLifecycleOwner.lifecycleScope.launch {
            val controller = translationController ?: return@launch
            val config = viewModel().loadTranslationConfig()
            controller.applyBaseConfig(config)
            if (config.enabled && !controller.isEnabled()) {
                controller.enable(config)
            } else if (config.enabled) {
                controller.updateConfig(config)
            } else if (controller.isEnabled()) {
                controller.disable()
            }
            controller.resume()
        }
        // The reading timer resumes only for a session whose book has a non-blank id.
        val bookId = Reader.currentSession()?.book?.bookId?.takeUnless { it.isBlank() }
        if (bookId != null) {
            Reader.readingTimer().resume(bookId)
        }
    }

    /**
     * Closes any footnote popup and notifies translation before the base class stops.
     */
    override fun onStop() {
        footnotePopup?.dismiss()
        translationController?.onStop()
        super.onStop()
    }

    /**
     * Closes the menu and releases translation before the view goes away; the controller was bound
     * to the view lifecycle scope.
     */
    override fun onDestroyView() {
        dismissSelectionMenu()
        translationController?.release()
        translationController = null
        super.onDestroyView()
    }

    /**
     * Order matters. Layout and background are set first. The translation controller calls
     * navigator(), which needs the child committed in onCreateView. Observers come last, so events
     * are handled only after everything above is wired.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setupContentLayout()
        restoreReadingBackground()

        val initData = viewModel().getRepositoryInfo() as? OnlineReadingSource
        if (initData != null) {
            // The when covers both BookFormat values, so each book format maps to a translation
            // format.
            val bookFormat = when (initData.bookFormat) {
                BookFormat.EPUB -> BookTranslationFormat.EPUB
                BookFormat.TXT -> BookTranslationFormat.TXT
            }
            val model = viewModel()
            translationController = BookTranslationController(
                requireContext(),
                viewLifecycleOwner.lifecycleScope,
                navigator(),
                viewModel().getBookId(),
                bookFormat,
                model::ensureCurrentBookUploadedForTranslation,
                this::showNoNetworkToast,
            )
        }

        // All three LiveData observers are bound to the view lifecycle, so they stop with the
        // view.
        viewModel().jumpLocatorEvent.observe(viewLifecycleOwner) { event -> onJumpLocatorEvent(event) }
        viewModel().showEditNoteDialogEvent.observe(viewLifecycleOwner) { event -> onEditNoteDialogEvent(event) }
        // Note-list show and hide events arrive through addBookmarkEnabledLive.
        viewModel().addBookmarkEnabledLive.observe(viewLifecycleOwner) { event -> onNoteListEvent(event) }
        // The saved highlights are drawn on the page; each change of them replaces the drawn set.
        viewLifecycleOwner.lifecycleScope.launch { viewModel().decorations.collect(HighlightDecorationCollector(navigator())) }

        // Encoding prompts are collected only while the view is at least STARTED, so no dialog is
        // opened on a stopped fragment.
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                navigator().encodingGuessEvents.collect { bestGuess -> showEncodingDialog(bestGuess) }
            }
        }
    }

    /**
     * Pins the content container to the parent's top with no bottom margin, so pages extend under
     * the top and bottom containers. Those containers are then brought to the front to draw above
     * the pages. The space they cover is reserved by the page padding written into the style
     * config.
     */
    private fun setupContentLayout() {
        val contentView = binding.fragmentContentContainer
        val params = contentView.layoutParams as ConstraintLayout.LayoutParams
        params.topToBottom = ConstraintLayout.LayoutParams.UNSET
        params.topToTop = ConstraintLayout.LayoutParams.PARENT_ID
        params.bottomMargin = 0
        contentView.layoutParams = params

        binding.topContainer.bringToFront()
        (binding.bottomContainer.parent as? View)?.bringToFront()

        val (topPadding, bottomPadding) = computeVerticalContentPadding()
        ReadViewHolder.setTopPaddingDp(topPadding)
        ReadViewHolder.setBottomPaddingDp(bottomPadding)
    }

    /**
     * Returns the top and bottom page padding in dp, rounded up. With system bar insets, each
     * inset is converted from px. For example, 70 px at density 2.75 is 25.45, which becomes 26
     * dp.
     */
    private fun computeVerticalContentPadding(): Pair<Int, Int> {
        val density = resources.displayMetrics.density
        return if (hasSystemBarInsets()) {
            val topPaddingDp = ceil(topInsetPx() / density).toInt()
            val bottomPaddingDp = ceil(bottomInsetPx() / density).toInt()
            topPaddingDp to bottomPaddingDp
        } else {
            // Without insets, the top padding is the status bar plus the dp_28 and dp_2
            // dimensions, and the bottom padding is the dp_74 dimension, all converted from px to
            // dp and rounded up.
            val headerPaddingPx = resources.getDimensionPixelSize(com.solviria.app.core.R.dimen.dp_28)
            val headerMinHeightPx = resources.getDimensionPixelSize(com.solviria.app.core.R.dimen.dp_2)
            val footerHeightPx = resources.getDimensionPixelSize(com.solviria.app.core.R.dimen.dp_74)

            val topPaddingDp = ceil((statusBarHeightPx() + headerPaddingPx + headerMinHeightPx) / density).toInt()
            val bottomPaddingDp = ceil(footerHeightPx / density).toInt()
            topPaddingDp to bottomPaddingDp
        }
    }

    /**
     * The single place that applies a reading background. It picks the CSS theme, records the
     * snapshot in both pendingBackground and savedBackground, paints the page layout and the
     * header/footer, and forwards everything to the navigator. Without a navigator, only the local
     * parts change, but the snapshot is still kept for later re-application.
     */
    internal fun applyReadingBackground(
        textColor: Int,
        linkColor: Int,
        backgroundColor: Int,
        drawable: Drawable?,
        headerFooterTextColor: Int = textColor,
        syncCustomChrome: Boolean = false,
        backgroundTintAlpha: Float = 0f,
        backgroundBlurRadius: Float = 0f,
        refreshReaderContent: Boolean = true,
    ) {
        // A dark background wins over everything else. For example, a dark colour combined with
        // the sepia link colour still gives DARK; SEPIA is chosen only for a light background with
        // exactly the sepia link colour.
        val targetCssTheme =
            when {
                CustomBackgroundImageProcessor.isDarkColor(backgroundColor) -> Theme.DARK
                linkColor == ReaderThemeColors.sepia().linkColor -> Theme.SEPIA
                else -> Theme.LIGHT
            }
        // Compares against the global engine theme before overwriting it, so the navigator learns
        // whether the CSS theme itself changed.
        val themeChanged = CssThemeConfig.theme != targetCssTheme
        CssThemeConfig.theme = targetCssTheme
        val background =
            NativeReadingBackground(
                textColor = textColor,
                linkColor = linkColor,
                backgroundColor = backgroundColor,
                drawable = drawable,
                headerFooterTextColor = headerFooterTextColor,
                tintAlpha = backgroundTintAlpha,
                blurRadius = backgroundBlurRadius,
                isNight = isNightMode(),
            )
        pendingBackground = background
        savedBackground = background
        binding.pageRenderLayout.setBackgroundColor(backgroundColor)
        // Only callers passing syncCustomChrome recolour the system bars from the background's
        // darkness.
        if (syncCustomChrome) {
            syncChromeWithBackground(backgroundColor)
        }
        setHeaderFooterTextColor(headerFooterTextColor)
        navigatorFragment?.applyReadingBackground(
            textColor,
            linkColor,
            backgroundColor,
            drawable,
            headerFooterTextColor,
            backgroundTintAlpha,
            backgroundBlurRadius,
            refreshReaderContent,
            themeChanged,
        )
    }

    /**
     * Dark backgrounds get chrome for a dark surface; the decision is the same isDarkColor test
     * used for the CSS theme.
     */
    private fun syncChromeWithBackground(backgroundColor: Int) {
        updateSystemBars(CustomBackgroundImageProcessor.isDarkColor(backgroundColor), synchronizeChrome = true)
    }

    /**
     * Returns null without a navigator or when the estimated total is 0 or less. For example, a
     * displayed index of 305 with 300 total pages is clamped to index 299, which is page 300.
     */
    private fun buildProgressMetrics(locator: Locator): NativeProgressMetrics? {
        val fragment = navigatorFragment ?: return null
        val globalTotalPages = fragment.totalPagesEstimated()
        if (globalTotalPages <= 0) return null

        val globalPageIndex = displayedPageIndexFor(locator, fragment)
            .coerceIn(0, globalTotalPages - 1)
        val globalCurrentPage = (globalPageIndex + 1).coerceIn(1, globalTotalPages)
        // The locator's chapter is used only when it lies in 0 until chapterSize. Otherwise
        // ReadBook's current chapter is used, raised to 0 if negative.
        val chapterIndex =
            NativeChapterLocations.read(locator.locations)?.chapterIndex
                ?.takeIf { it >= 0 && it < ReadBook.chapterSize }
                ?: ReadBook.durChapterIndex.coerceAtLeast(0)
        val (chapterCurrentPage, chapterTotalPages) = fragment.currentChapterPageMetrics(chapterIndex)

        return NativeProgressMetrics(
            globalPageIndex = globalPageIndex,
            globalCurrentPage = globalCurrentPage,
            globalTotalPages = globalTotalPages,
            chapterCurrentPage = chapterCurrentPage,
            chapterTotalPages = chapterTotalPages,
        )
    }

    /**
     * Reads the header/footer colour from resources resolved in the matching night mode, so
     * night-qualified colour values are picked for dark backgrounds.
     */
    private fun headerFooterTextColorFor(isDarkBackground: Boolean): Int {
        val resources = resourcesFor(isDarkBackground)
        return if (isDarkBackground) {
            ResourcesCompat.getColor(resources, R.color.reader_header_footer_text_color_dark, null)
        } else {
            ResourcesCompat.getColor(resources, R.color.reader_header_footer_text_color, null)
        }
    }

    /**
     * Copies the current configuration and replaces only the night bits of uiMode. For example, a
     * normal-type day configuration keeps its type bits and gets UI_MODE_NIGHT_YES when
     * isNightMode is true.
     */
    private fun resourcesFor(isNightMode: Boolean): Resources {
        val context = requireContext()
        val config = Configuration(resources.configuration).apply {
            uiMode = (if (isNightMode) Configuration.UI_MODE_NIGHT_YES else Configuration.UI_MODE_NIGHT_NO) or
                (uiMode and Configuration.UI_MODE_NIGHT_MASK.inv())
        }
        return context.createConfigurationContext(config).resources
    }

    /**
     * Returns the DARK or LIGHT palette's link colour. Callers pass it as the link colour for
     * custom backgrounds.
     */
    private fun textColorFor(isDarkBackground: Boolean): Int =
        ReaderThemeColors
            .forTheme(if (isDarkBackground) Theme.DARK else Theme.LIGHT)
            .linkColor

    /**
     * Maps each colour mode to a CSS palette: Yellow uses sepia, Dark uses dark, and the other
     * three use light.
     */
    private fun linkColorFor(colorMode: ColorMode): Int {
        val theme = when (colorMode) {
            ColorMode.Dark -> Theme.DARK
            ColorMode.Yellow -> Theme.SEPIA
            ColorMode.Light, ColorMode.Green, ColorMode.Blue -> Theme.LIGHT
        }
        return ReaderThemeColors.forTheme(theme).linkColor
    }

    /**
     * Does nothing unless the fragment is added and has a view. A saved custom image with an href
     * takes precedence; otherwise the day or night colour mode is applied and then
     * onColorModeRestored re-applies or rebuilds the background.
     */
    private fun restoreReadingBackground(isNightMode: Boolean? = null, synchronizeChrome: Boolean = true) {
        if (!isAdded || view == null) return
        val targetNightMode = isNightMode ?: isNightMode()
        // Cancels any pending background work, so a slow image load cannot overwrite the restored
        // state.
        backgroundJob?.cancel()
        backgroundJob =
            viewLifecycleOwner.lifecycleScope.launch {
                val backgroundImageState = ReaderPreference.getCustomBackgroundImageState()
                if (backgroundImageState.hasHref) {
                    applyCustomImageBackground(backgroundImageState)
                    return@launch
                }
                val colorMode = if (targetNightMode) ReaderPreference.getColorModeInNight() else ReaderPreference.getColorMode()
                // A background kept from the other (day or night) mode gives way to this mode's colours.
                if ((pendingBackground ?: savedBackground)?.isNight != targetNightMode) { pendingBackground = null; savedBackground = null }
                applyColorModeChrome(colorMode, synchronizeChrome)
                onColorModeRestored(colorMode)
            }
    }

    /**
     * Cancels pending image loads. The text colour is derived from the colour alone, because a
     * state with only a base colour has no href.
     */
    internal fun applyPlainBackground(backgroundColor: Int, refreshReaderContent: Boolean = true) {
        backgroundJob?.cancel()
        val textColor = resolveNativeTextColor(
            backgroundColor,
            BackgroundImageState(baseColor = backgroundColor),
        )
        val isDark = CustomBackgroundImageProcessor.isDarkColor(backgroundColor)
        applyReadingBackground(
            textColor = textColor,
            linkColor = textColorFor(isDark),
            backgroundColor = backgroundColor,
            drawable = ColorDrawable(backgroundColor),
            headerFooterTextColor = headerFooterTextColorFor(isDark),
            syncCustomChrome = true,
            refreshReaderContent = refreshReaderContent,
        )
    }

    /**
     * Without an image, both stored backgrounds are dropped, the saved image preference is
     * cleared, and the plain colour mode is applied. With an image, the colour mode is applied
     * first and then overlaid with the preset drawable.
     */
    private fun applyPresetBackground(colorMode: ColorMode, backgroundImageRes: Int?) {
        backgroundJob?.cancel()
        if (backgroundImageRes == null) {
            pendingBackground = null
            savedBackground = null
            lifecycleScope.launch {
                ReaderPreference.clearBackgroundImage()
            }
            applyColorMode(colorMode)
            return
        }
        applyColorMode(colorMode)
        // An image resource without a known asset path leaves just the colour mode applied.
        val assetPath = getBackgroundAssetPath(backgroundImageRes) ?: return
        val colorResources = resourcesFor(colorMode.isNight)
        val backgroundColor = ResourcesCompat.getColor(colorResources, colorMode.colorRes, null)
        val headerFooterTextColor = ResourcesCompat.getColor(colorResources, colorMode.headerFooterTextColorResId, null)
        val drawable = obtainPresetBackgroundDrawable(assetPath)
        // When the asset cannot be decoded, a ColorDrawable is used and the tint drops to 0; a
        // real image gets a 0.24 tint.
        applyReadingBackground(
            textColor = resolveNativeTextColor(backgroundColor),
            linkColor = linkColorFor(colorMode),
            backgroundColor = backgroundColor,
            drawable = drawable ?: ColorDrawable(backgroundColor),
            headerFooterTextColor = headerFooterTextColor,
            syncCustomChrome = false,
            backgroundTintAlpha = if (drawable != null) 0.24f else 0f,
        )
        lifecycleScope.launch {
            ReaderPreference.saveBackgroundImage(colorMode, assetPath)
        }
    }

    /**
     * Chrome is synchronised only when asked; the header/footer colour is always set from the
     * mode's resources in its own night setting.
     */
    private fun applyColorModeChrome(colorMode: ColorMode, synchronizeChrome: Boolean) {
        if (synchronizeChrome) {
            applySystemChrome(colorMode.isNight, colorMode, false)
        }
        setHeaderFooterTextColor(
            ResourcesCompat.getColor(resourcesFor(colorMode.isNight), colorMode.headerFooterTextColorResId, null),
        )
    }

    /**
     * Sets the system bars and header/footer from the image state's darkness.
     */
    private fun applyCustomImageChrome(backgroundImageState: BackgroundImageState) {
        val isDark = CustomBackgroundImageProcessor.isDarkBackground(backgroundImageState)
        updateSystemBars(isDark, synchronizeChrome = true)
        setHeaderFooterTextColor(headerFooterTextColorFor(isDark))
    }

    /**
     * Chrome is updated first, even while the bitmap is still loading. A bitmap already decoded
     * for the same href is reused synchronously; otherwise it is decoded on the IO dispatcher with
     * the application context.
     */
    internal fun applyCustomImageBackground(
        backgroundImageState: BackgroundImageState,
        refreshReaderContent: Boolean = true,
    ) {
        applyCustomImageChrome(backgroundImageState)
        val cachedBitmap = backgroundBitmap
        if (cachedBitmap != null && backgroundImagePath == backgroundImageState.href) {
            applyCachedBitmapBackground(backgroundImageState, cachedBitmap, refreshReaderContent)
            return
        }

        backgroundJob?.cancel()
        val appContext = requireContext().applicationContext
        backgroundJob =
            viewLifecycleOwner.lifecycleScope.launch {
                val bitmap = withContext(Dispatchers.IO) {
                    CustomBackgroundImageProcessor.loadBackgroundBitmap(appContext, backgroundImageState)
                }
                // If the fragment was removed while decoding, the new bitmap is recycled and
                // nothing is stored.
                if (!isAdded) {
                    bitmap?.recycle()
                    return@launch
                }
                // The old bitmap is recycled only when it belonged to a different href.
                backgroundBitmap
                    ?.takeIf { backgroundImagePath != backgroundImageState.href }
                    ?.recycle()
                backgroundImagePath = backgroundImageState.href
                backgroundBitmap = bitmap
                if (backgroundCacheKey != backgroundImageState.href) {
                    resetBackgroundCache()
                }
                // A failed decode leaves the previous page background in place; only the chrome
                // was updated.
                if (bitmap != null) {
                    applyCachedBitmapBackground(backgroundImageState, bitmap, refreshReaderContent)
                }
            }
    }

    /**
     * Derives all colours from the clamped image state, except that the link colour and tint use
     * the state as passed in. The blur radius comes from the clamped state's blurPx.
     */
    private fun applyCachedBitmapBackground(
        backgroundImageState: BackgroundImageState,
        bitmap: Bitmap,
        refreshReaderContent: Boolean,
    ) {
        val contentBackgroundImageState = backgroundImageState.clamped()
        val backgroundColor = contentBackgroundImageState.baseColor
        val drawable = getOrCreateBackgroundCache(contentBackgroundImageState, bitmap)
        applyReadingBackground(
            textColor = resolveNativeTextColor(
                backgroundColor,
                contentBackgroundImageState,
            ),
            linkColor = textColorFor(CustomBackgroundImageProcessor.isDarkSource(backgroundImageState)),
            backgroundColor = backgroundColor,
            drawable = drawable,
            headerFooterTextColor = headerFooterTextColorFor(
                CustomBackgroundImageProcessor.isDarkBackground(contentBackgroundImageState),
            ),
            syncCustomChrome = false,
            backgroundTintAlpha = CustomBackgroundImageProcessor.dimAlpha(backgroundImageState),
            backgroundBlurRadius = contentBackgroundImageState.blurPx.toFloat(),
            refreshReaderContent = refreshReaderContent,
        )
    }

    /**
     * Returns the cached drawable while the href and both focus positions are unchanged; otherwise
     * it builds a new one from the bitmap and records these values.
     */
    private fun getOrCreateBackgroundCache(
        backgroundImageState: BackgroundImageState,
        bitmap: Bitmap,
    ): BitmapFocusDrawable {
        val cached = backgroundCache
        if (
            cached != null &&
            backgroundCacheKey == backgroundImageState.href &&
            cachedTintAlpha == backgroundImageState.positionX &&
            cachedBlurRadius == backgroundImageState.positionY
        ) {
            return cached
        }
        return BitmapFocusDrawable(
            bitmap,
            backgroundImageState.positionX,
            backgroundImageState.positionY,
        ).also {
            backgroundCache = it
            backgroundCacheKey = backgroundImageState.href
            cachedTintAlpha = backgroundImageState.positionX
            cachedBlurRadius = backgroundImageState.positionY
        }
    }

    /**
     * Resets the cache key and the NaN markers, so the next getOrCreateBackgroundCache call builds
     * a fresh drawable.
     */
    private fun resetBackgroundCache() {
        backgroundCache = null
        backgroundCacheKey = null
        cachedTintAlpha = Float.NaN
        cachedBlurRadius = Float.NaN
    }

    /**
     * Maps each preset thumbnail resource to its full-size asset. Any other id gives null, which
     * makes the preset callers fall back to a plain colour.
     */
    private fun getBackgroundAssetPath(resId: Int): String? {
        return when (resId) {
            R.drawable.ic_reader_bg_image_btn_white_one -> "background/ic_reader_bg_image_white_one.webp"
            R.drawable.ic_reader_bg_image_btn_white_two -> "background/ic_reader_bg_image_white_two.webp"
            R.drawable.ic_reader_bg_image_btn_yellow_one -> "background/ic_reader_bg_image_yellow_one.webp"
            R.drawable.ic_reader_bg_image_btn_yellow_two -> "background/ic_reader_bg_image_yellow_two.webp"
            R.drawable.ic_reader_bg_image_btn_green_one -> "background/ic_reader_bg_image_green_one.webp"
            R.drawable.ic_reader_bg_image_btn_green_two -> "background/ic_reader_bg_image_green_two.webp"
            R.drawable.ic_reader_bg_image_btn_blue_one -> "background/ic_reader_bg_image_blue_one.webp"
            R.drawable.ic_reader_bg_image_btn_blue_two -> "background/ic_reader_bg_image_blue_two.webp"
            R.drawable.ic_reader_bg_image_btn_black_one -> "background/ic_reader_bg_image_black_one.webp"
            R.drawable.ic_reader_bg_image_btn_black_two -> "background/ic_reader_bg_image_black_two.webp"
            else -> null
        }
    }

    /**
     * Single-entry cache keyed by asset path. A failed open or decode is logged, returns null, and
     * is not cached, so the next call tries again.
     */
    private fun obtainPresetBackgroundDrawable(assetPath: String): Drawable? {
        val cached = cachedDrawable
        if (cached != null && drawableAssetPath == assetPath) {
            return cached
        }
        return runCatching {
            requireContext().assets.open(assetPath).use { inputStream ->
                Drawable.createFromStream(inputStream, assetPath)
            }
        }.onFailure { throwable ->
            ReaderLogger.error("NativeReaderFragment", "obtainPresetBackgroundDrawable failed: $assetPath", throwable)
        }.getOrNull()?.also {
            drawableAssetPath = assetPath
            cachedDrawable = it
        }
    }

    /**
     * Colours the chapter title and progress views, then informs the base class.
     */
    private fun setHeaderFooterTextColor(textColor: Int) {
        binding.topChapterTv.setTextColor(textColor)
        binding.tvBookProgress.setTextColor(textColor)
        onHeaderFooterTextColorChanged(textColor)
    }

    /**
     * The night flag is read before any work, so the preference is saved for the mode that was
     * active when the call started. Previews pass persist and refresh as false.
     */
    private fun applyCustomPresetBackground(
        backgroundColor: Int,
        imageRes: Int?,
        persist: Boolean = true,
        refreshReaderContent: Boolean = true,
    ) {
        val isNightMode = isNightMode()
        backgroundJob?.cancel()
        val assetPath = imageRes?.let { getBackgroundAssetPath(it) }
        // A missing asset falls back to a plain colour, which is saved as the custom colour when
        // persisting.
        if (assetPath == null) {
            applyPlainBackground(backgroundColor, refreshReaderContent)
            if (persist) {
                lifecycleScope.launch {
                    ReaderPreference.saveCustomBackgroundColor(backgroundColor, isNightMode)
                }
            }
            return
        }
        val drawable = obtainPresetBackgroundDrawable(assetPath)
        // A decode failure falls back to a plain colour, and nothing is saved.
        if (drawable == null) {
            applyPlainBackground(backgroundColor, refreshReaderContent)
            return
        }
        val backgroundImageState = BackgroundImageState(baseColor = backgroundColor)
        applyReadingBackground(
            textColor = resolveNativeTextColor(
                backgroundColor,
                backgroundImageState,
            ),
            linkColor = textColorFor(CustomBackgroundImageProcessor.isDarkColor(backgroundColor)),
            backgroundColor = backgroundColor,
            drawable = drawable,
            headerFooterTextColor = headerFooterTextColorFor(
                CustomBackgroundImageProcessor.isDarkBackground(backgroundImageState),
            ),
            syncCustomChrome = true,
            backgroundTintAlpha = 0.24f,
            refreshReaderContent = refreshReaderContent,
        )
        if (persist) {
            lifecycleScope.launch {
                ReaderPreference.saveCustomBackgroundImage(backgroundColor, assetPath, isNightMode)
            }
        }
    }

    /**
     * A state with an href derives the text colour from the image; otherwise the colour is derived
     * from the background colour alone.
     */
    private fun resolveBackgroundTextColor(
        backgroundColor: Int,
        backgroundImageState: BackgroundImageState?,
    ): Int {
        backgroundImageState?.takeIf { it.hasHref }?.let {
            return CustomBackgroundImageProcessor.textColor(it)
        }
        return CustomBackgroundImageProcessor.textColorForColor(backgroundColor)
    }

    /**
     * Reads the cached preference values synchronously, so it can be called outside a coroutine. A
     * fixed font colour overrides any derived one.
     */
    internal fun resolveNativeTextColor(
        backgroundColor: Int,
        backgroundImageState: BackgroundImageState? = null,
    ): Int {
        if (!ReaderPreference.getCachedIsFontColorAuto()) return ReaderPreference.getCachedFontColor()
        return resolveBackgroundTextColor(backgroundColor, backgroundImageState)
    }

    /**
     * In chapter-progress mode, only the chapter is remembered; otherwise the navigator is told a
     * page-display interaction has begun.
     */
    override fun onProgressSliderStart() {
        if (viewModel().isChapterProgressMode()) {
            pendingChapterIndex = ReadBook.durChapterIndex
            return
        }
        navigatorFragment?.beginPageDisplayInteraction()
    }

    /**
     * With no navigator, nothing blocks saving progress, so this returns true.
     */
    override fun mayPersistProgress(locator: Locator): Boolean {
        val fragment = navigatorFragment ?: return true
        return fragment.mayPersistCurrentProgress(locator)
    }

    /**
     * A book with no chapters cancels the interaction. In READ mode, the jump is tagged as coming
     * from the progress slider.
     */
    override fun onProgressSliderStop(progress: Int) {
        val fragment = navigatorFragment ?: return
        if (ReadBook.chapterSize <= 0) {
            fragment.cancelPageDisplayInteraction()
            return
        }
        if (viewModel().readingModeState.value == ReadingMode.READ) {
            viewModel().setJumpTriggerSource(JumpTriggerSource.PROGRESS)
        }
        // The navigating flag is raised for the duration of the jump and lowered on both the
        // normal and the throwing exit.
        viewModel().getListenReadSyncManager().updateInterventionSource(InterventionSource.NAVIGATING, true)
        try {
            // In chapter mode, the slider value is mapped to a progression within the chapter. For
            // example, 12 pages give a slider maximum of 11. Otherwise the value is taken as a
            // displayed page.
            val moved = if (viewModel().isChapterProgressMode()) {
                val chapterIndex = pendingChapterIndex ?: ReadBook.durChapterIndex
                val chapterTotalPages = fragment.currentChapterPageMetrics(chapterIndex).second
                fragment.goToChapterProgression(
                    chapterIndex,
                    ChapterProgressMapper.toProgression(
                        progress,
                        chapterTotalPages,
                        (chapterTotalPages - 1).coerceAtLeast(0),
                    ),
                )
            } else {
                fragment.goToDisplayedPage(progress)
            }
            // When the navigator did not move, the display interaction is cancelled.
            if (!moved) {
                fragment.cancelPageDisplayInteraction()
            }
        } catch (error: Throwable) {
            pendingChapterIndex = null
            viewModel().getListenReadSyncManager().updateInterventionSource(InterventionSource.NAVIGATING, false)
            throw error
        }
        pendingChapterIndex = null
        viewModel().getListenReadSyncManager().updateInterventionSource(InterventionSource.NAVIGATING, false)
    }

    /**
     * Subscribes only if a navigator exists at call time; collection runs while the view is at
     * least STARTED.
     */
    override fun observePageCountUpdates(onChange: () -> Unit) {
        val nav = navigatorFragment ?: return
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                nav.pageCountUpdates.collect { onChange() }
            }
        }
    }

    /**
     * Insets and immersive mode both recompute the padding and send it to the navigator. The
     * initial padding went into the style config instead.
     */
    override fun onInsetsChanged() {
        val (topPadding, bottomPadding) = computeVerticalContentPadding()
        navigatorFragment?.setVerticalContentPadding(topPadding, bottomPadding)
    }

    override fun onImmersiveModeChanged(enabled: Boolean) {
        val (topPadding, bottomPadding) = computeVerticalContentPadding()
        navigatorFragment?.setVerticalContentPadding(topPadding, bottomPadding)
    }

    /**
     * Restores the background for the new mode without resyncing the system chrome.
     */
    override fun onNightModeChanged(isNight: Boolean) {
        restoreReadingBackground(isNight, false)
    }

    override fun onTranslationConfigChanged(config: TranslationConfig) {
        translationController?.updateConfig(config)
    }

    /**
     * Only SUCCESS counts as started. Offline without cache shows the network toast; any other
     * result, or no controller, returns false.
     */
    override suspend fun onStartBookTranslation(config: TranslationConfig): Boolean {
        return when (translationController?.enable(config)) {
            BookTranslationEnableResult.SUCCESS -> true
            BookTranslationEnableResult.OFFLINE_WITHOUT_CACHE -> {
                showNoNetworkToast()
                false
            }
            else -> false
        }
    }

    override fun onStopBookTranslation() {
        translationController?.disable()
    }

    /**
     * Chapter jumps are not animated and go to the start of the previous chapter.
     */
    override fun goToPreviousChapter() {
        navigatorFragment?.goToPreviousChapter(animated = false, toLast = false)
    }

    override fun goToNextChapter() {
        navigatorFragment?.goToNextChapter(animated = false)
    }

    /**
     * The slider maximum is pages minus one, never below 0. For example, 0 estimated pages give 0,
     * not -1.
     */
    override suspend fun maxProgressValue(): Int {
        return if (viewModel().isChapterProgressMode()) {
            val chapterIndex = ReadBook.durChapterIndex
            val chapterTotalPages = navigatorFragment?.currentChapterPageMetrics(chapterIndex)?.second ?: 0
            (chapterTotalPages - 1).coerceAtLeast(0)
        } else {
            ((navigatorFragment?.totalPagesEstimated() ?: 0) - 1).coerceAtLeast(0)
        }
    }

    /**
     * In chapter mode, the current chapter's page pair is mapped to the slider range. Otherwise
     * the displayed global index is clamped to 0..max; for example, index 50 with max 40 gives 40.
     */
    override fun progressValueFor(locator: Locator, max: Int): Int {
        if (viewModel().isChapterProgressMode()) {
            val nav = navigatorFragment ?: return 0
            val chapterIndex = ReadBook.durChapterIndex
            val (chapterCurrentPage, chapterTotalPages) = nav.currentChapterPageMetrics(chapterIndex)
            return ChapterProgressMapper.toSliderValue(
                chapterCurrentPage,
                chapterTotalPages,
                max,
            )
        }
        val nav = navigatorFragment ?: return 0
        return displayedPageIndexFor(locator, nav).coerceIn(0, max.coerceAtLeast(0))
    }

    /**
     * Without metrics, it reports "-" as the total and 0 as the current value. Otherwise it passes
     * the global page pair and the chapter page pair from the metrics.
     */
    override suspend fun updateProgressLabel(locator: Locator) {
        val metrics = buildProgressMetrics(locator)
        if (metrics == null) {
            viewModel().updateProgress(
                total = "-",
                current = 0,
                locator = locator,
                isPrecise = true,
            )
            return
        }
        viewModel().updateProgress(
            total = metrics.globalCurrentPage.toString(),
            current = metrics.globalTotalPages,
            locator = locator,
            pageIndex = metrics.chapterCurrentPage,
            pageTotal = metrics.chapterTotalPages,
            isPrecise = true,
        )
    }

    /**
     * Empty title without a navigator; otherwise the navigator's title for that displayed page.
     */
    override suspend fun chapterTitleForProgress(progress: Int): String {
        val nav = navigatorFragment ?: return ""
        return nav.chapterTitleAtDisplayedPage(progress)
    }

    /**
     * Turns a zero-based slider value into a 1-based page label clamped to the total. For example,
     * -3 gives "1", and 500 with 300 pages gives "300". With no pages, both labels are "-".
     */
    override suspend fun pageLabelsForProgress(progress: Int): Pair<String, String> {
        val nav = navigatorFragment ?: return Pair("-", "-")
        val totalPages = nav.totalPagesEstimated()
        if (totalPages <= 0) return Pair("-", "-")
        val current = (progress.coerceAtLeast(0) + 1).coerceIn(1, totalPages).toString()
        return Pair(current, totalPages.toString())
    }

    /**
     * Tells the base class that pages come from the native navigator, not the legacy paginator.
     */
    override fun usesLegacyPagination(): Boolean = false

    /**
     * True only for an OnlineReadingSource whose format is EPUB.
     */
    override fun isEpubBook(): Boolean {
        val source = viewModel().getRepositoryInfo() as? OnlineReadingSource
        return source?.bookFormat == BookFormat.EPUB
    }

    /**
     * Central point for the displayed global page index used by progress metrics and the slider.
     */
    private fun displayedPageIndexFor(locator: Locator, nav: NativeNavigatorFragment): Int {
        return nav.displayedGlobalPageIndex(locator)
    }

    /**
     * Each setting is applied to the navigator at once and saved in a separate lifecycle
     * coroutine. Previews skip saving and refreshing. Cancelling a custom colour or image restores
     * the saved background.
     */
    override fun showSettingDialog() {
        val dialog = SettingDialogText.newInstance()
        dialog.setNativeMode(true)
        dialog.setOnColorModeChanged { colorMode -> applyColorMode(colorMode) }
        dialog.setOnPageAnimChanged { mode ->
            ReaderLogger.debug("NativeReaderFragment", "onNativePageAnimChange: mode=$mode")
            navigatorFragment?.setPageAnimation(mode)
            // Saves the page animation read back from the style config after setPageAnimation,
            // then notifies listeners.
            lifecycleScope.launch { ReaderPreference.saveNativePageAnim(ReadViewHolder.pageAnim); ReaderPreference.notifyPageAnimationChanged() }
        }
        dialog.setOnFontSizeChanged { fontSize, scale ->
            navigatorFragment?.setFontSize(fontSize)
            lifecycleScope.launch { ReaderPreference.saveFontSize(fontSize, scale) }
        }
        dialog.setOnLineSpacingChanged { lineSpacing ->
            navigatorFragment?.setLineSpacing(lineSpacing)
            lifecycleScope.launch { ReaderPreference.saveLineSpacing(lineSpacing) }
        }
        dialog.setOnParagraphSpacingChanged { paragraphSpacing ->
            navigatorFragment?.setParagraphSpacing(paragraphSpacing)
            lifecycleScope.launch { ReaderPreference.saveParagraphSpacing(paragraphSpacing) }
        }
        dialog.setOnLetterSpacingChanged { letterSpacing ->
            navigatorFragment?.setLetterSpacing(letterSpacing)
            lifecycleScope.launch { ReaderPreference.saveLetterSpacing(letterSpacing) }
        }
        dialog.setOnPageMarginChanged { pageMargin ->
            navigatorFragment?.setPageMargin(pageMargin)
            lifecycleScope.launch { ReaderPreference.setMarginDp(pageMargin) }
        }
        dialog.setOnTextJustifyChanged { justify ->
            navigatorFragment?.setTextJustify(justify)
            lifecycleScope.launch { ReaderPreference.setTextJustify(justify) }
        }
        // The ignored third argument is not used; the background is a plain colour drawable with
        // the mode's link colour.
        dialog.setOnCustomColorChanged { colorMode, _, backgroundColor, headerFooterTextColor ->
            applyReadingBackground(
                textColor = resolveNativeTextColor(backgroundColor),
                linkColor = linkColorFor(colorMode),
                backgroundColor = backgroundColor,
                drawable = ColorDrawable(backgroundColor),
                headerFooterTextColor = headerFooterTextColor,
            )
        }
        dialog.setOnFontColorApplied(this::applyNativeFontColor)
        dialog.setOnFontColorPreview(this::previewNativeFontColor)
        dialog.setOnAutoFontColorPreview(this::previewNativeAutoFontColor)
        dialog.setOnFontColorCancelled(this::restoreNativeFontColor)
        dialog.setOnFontChanged { fontPath ->
            navigatorFragment?.setFont(fontPath)
            lifecycleScope.launch { ReaderPreference.saveNativeFont(fontPath) }
        }
        dialog.setOnClickToPageChanged { enabled ->
            navigatorFragment?.setClickToPageSupported(enabled)
            lifecycleScope.launch { ReaderPreference.saveNativeClickToPage(enabled) }
        }
        dialog.setOnOneHandedModeChanged { enabled ->
            navigatorFragment?.setOneHandedModeSupported(enabled)
            lifecycleScope.launch { ReaderPreference.saveNativeOneHandedMode(enabled) }
        }
        // First-line indent is applied here but not saved in this callback; the dialog reads its
        // value through the loader.
        dialog.setOnFirstLineIndentChanged { enabled ->
            navigatorFragment?.setFirstLineIndentEnabled(enabled)
        }
        dialog.setFirstLineIndentLoader { ReaderPreference.getFirstLineIndentEnabled() }
        dialog.setOnPresetBackgroundChanged { colorMode, imageRes -> applyPresetBackground(colorMode, imageRes) }
        dialog.setOnCustomPresetBackgroundApplied { backgroundColor, imageRes ->
            applyCustomPresetBackground(backgroundColor, imageRes)
        }
        dialog.setOnCustomPresetBackgroundPreview { backgroundColor, imageRes ->
            applyCustomPresetBackground(backgroundColor, imageRes, false, false)
        }
        dialog.setOnCustomColorPreview { backgroundColor -> applyPlainBackground(backgroundColor, false) }
        dialog.setOnCustomColorApplied { backgroundColor -> applyPlainBackground(backgroundColor) }
        dialog.setOnCustomImagePreview { state -> applyCustomImageBackground(state, false) }
        // Applies the image, then saves its state so restoreReadingBackground finds it later.
        dialog.setOnCustomImageApplied { state ->
            applyCustomImageBackground(state)
            lifecycleScope.launch { ReaderPreference.saveCustomBackgroundImageState(state) }
        }
        dialog.setOnCustomColorCancelled { restoreReadingBackground() }
        dialog.setOnCustomImageCancelled { restoreReadingBackground() }
        dialog.show(childFragmentManager, "setting_native")
    }

    /**
     * The note list opens only for a logged-in user; the analytics event is sent either way.
     */
    override fun onTopMenuNoteListClick() {
        super.onTopMenuNoteListClick()
        ReaderLogger.debug("NativeReaderFragment", "handleClickTopMenuNoteListBtn")
        viewModel().runIfLoggedIn(requireActivity()) { openNoteList() }
        Reader.emitAnalytics(ClickEvent("Reader_Click_NoteList"))
    }

    /**
     * Only reports that the menu was shown.
     */
    override fun onMenuShown() {
        Reader.emitAnalytics(ShowEvent("Reader_Show_Menu"))
    }

    /**
     * Tells the base class that this fragment drives a native navigator.
     */
    override fun usesNativeNavigator(): Boolean = true

    // The listen-read sync's view of the native page: it moves the page itself (locator events to navigateTo), so a scroll is only asked for.
    override suspend fun isLocatorVisible(locator: Locator): Boolean = navigator().isLocatorVisible(locator)
    /**
     * Returns whether the navigator can move to the locator by itself, rather than scrolling here.
     */
    override suspend fun scrollToLocator(locator: Locator): Boolean = navigator().canAutoNavigateTo(locator)
    /**
     * Returns false here, so no comfort-zone scroll is attempted.
     */
    override suspend fun scrollTtsLocatorIntoComfortZone(locator: Locator): Boolean = false
    /**
     * Returns false, so no viewport checks are deferred.
     */
    override fun hasDeferredViewportChecks(): Boolean = false

    /**
     * A stored background is re-applied as is and kept as pendingBackground. Without one, the
     * background is built from the colour mode's resources in that mode's night setting.
     */
    override fun onColorModeRestored(colorMode: ColorMode) {
        val saved = pendingBackground ?: savedBackground
        if (saved != null) {
            pendingBackground = saved
            applyReadingBackground(
                textColor = saved.textColor,
                linkColor = saved.linkColor,
                backgroundColor = saved.backgroundColor,
                drawable = saved.drawable,
                headerFooterTextColor = saved.headerFooterTextColor,
                syncCustomChrome = false,
                backgroundTintAlpha = saved.tintAlpha,
                backgroundBlurRadius = saved.blurRadius,
            )
            return
        }
        val colorResources = resourcesFor(colorMode.isNight)
        val backgroundColor = ResourcesCompat.getColor(colorResources, colorMode.colorRes, null)
        val headerFooterTextColor = ResourcesCompat.getColor(colorResources, colorMode.headerFooterTextColorResId, null)
        applyReadingBackground(
            textColor = resolveNativeTextColor(backgroundColor),
            linkColor = linkColorFor(colorMode),
            backgroundColor = backgroundColor,
            drawable = ColorDrawable(backgroundColor),
            headerFooterTextColor = headerFooterTextColor,
            syncCustomChrome = false,
        )
    }
}

// Native reader page padding (dp) lives in the reader style config; link colours come from the CSS theme palettes.
private fun ReadViewHolder.setTopPaddingDp(dp: Int) { paddingTop = dp }
/**
 * Writes the bottom page padding, in dp, into the style config.
 */
private fun ReadViewHolder.setBottomPaddingDp(dp: Int) { paddingBottom = dp }
/**
 * Sepia palette whose link colour lets applyReadingBackground choose the SEPIA CSS theme.
 */
private fun ReaderThemeColors.sepia() = sepiaPalette
/**
 * Palette lookup shared by the link and text colour helpers.
 */
private fun ReaderThemeColors.forTheme(theme: Theme) = paletteFor(theme)
