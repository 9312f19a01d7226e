/*
 * A full-screen bottom dialog where the reader types questions to an AI, optionally with a quoted
 * text selection, and reads the conversation list; all state lives in the activity-scoped
 * ReaderViewModel and its conversation use case. initWindow wires the keyboard watcher, views,
 * deep-read (RAG) button and observers, then requests the first page of history, and relies on
 * binding having been assigned in onViewCreated. While the view is resumed, three flows drive the
 * UI: uiState fills the adapter or empty view, scrollTrigger decides whether to jump to the
 * bottom, and RAG progress updates hint messages and the button. The scroll listener, the paging
 * load and the uiState observer coordinate through shared flags such as loadingMore,
 * scrollAfterLoad and userScrollToBottom. The draft input is handed to the use case on pause and
 * restored on resume.
 */
package com.solviria.app.reader.widget.aiconversation

import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.LinearInterpolator
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.updatePadding
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.event.ClickEvent
import app.gesture.GestureDismissData
import app.keyboard.KeyboardHeightProvider
import app.log.ReaderLogger
import app.reader.databinding.AiConversationDialogBinding
import com.blankj.utilcode.util.KeyboardUtils
import com.blankj.utilcode.util.StringUtils
import com.solviria.app.core.cbas.AnalyticsUtil
import com.solviria.app.core.extensions.throttleClick
import com.solviria.app.core.uicommon.dialog.vipdialog.source.BaseDialog
import com.solviria.app.core.utils.ScrollToBottomHelper
import com.solviria.app.core.utils.SystemBarsUtils
import com.solviria.app.reader.R
import com.solviria.app.core.R as CoreR
import com.solviria.app.resource.R as ResR
import com.solviria.app.reader.Reader
import com.solviria.app.reader.model.ReaderConversation
import com.solviria.app.reader.page.ReaderViewModel
import com.solviria.app.reader.page.note.SelectionOperateData
import com.solviria.app.reader.preference.ReaderPreference
import com.solviria.app.reader.usecase.ScrollToBottomEvent
import com.skydoves.balloon.ArrowOrientation
import com.skydoves.balloon.ArrowPositionRules
import com.skydoves.balloon.Balloon
import com.skydoves.balloon.BalloonAnimation
import com.synerel.list.util.addColorDivider
import com.synerel.list.util.addSpaceDecoration
import com.synerel.list.util.setLinearLayoutManagerWithScrollControl
import conversation.uistate.ConversationItemUiState
import conversation.uistate.MessageContent
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import rag.RagProgress

class AiConversationDialog : BaseDialog() {
    /**
     * Scoped to the hosting activity, so the conversation state is the same instance the reader
     * page uses and outlives this dialog.
     */
    private val readerViewModel by activityViewModels<ReaderViewModel>()
    private lateinit var binding: AiConversationDialogBinding
    /**
     * Set through setQuoteSource; cleared after each send, so a quote is attached to one question
     * only.
     */
    private var quoteSource: SelectionOperateData? = null
    /**
     * Kept only so the stop button's analytics event can report which question was being answered.
     */
    private var lastSentQuestion: String? = null

    /**
     * userScrolling is true from a drag start until the next idle state; userScrollToBottom
     * records whether the last user drag ended at the bottom and gates non-forced auto-scrolls.
     */
    private var userScrolling = false
    private var userScrollToBottom = false
    /**
     * Guards against overlapping page loads, because onScrolled fires many times while the list is
     * near the top.
     */
    private var loadingMore = false
    /**
     * Anchor item and its top pixel captured just before older messages are inserted, so the same
     * message can be kept on screen afterwards.
     */
    private var savedScrollPosition: Int = 0
    private var savedScrollOffset: Int = 0
    /**
     * Items added by the last page load; the saved position is shifted by this amount, e.g. a
     * saved position 3 with 20 prepended items is restored at 23.
     */
    private var newItemsCount: Int = 0
    /**
     * Tells the uiState observer that the next list update comes from paging and the scroll
     * position must be preserved instead of left to the adapter.
     */
    private var scrollAfterLoad: Boolean = false

    private val adapterLazy by lazy { ConversationMessageAdapter() }

    private var itemSpacing = 0

    /**
     * Lazy because binding is assigned only in onViewCreated; touching the helper earlier would
     * fail on the uninitialised binding.
     */
    private val scrollHelperLazy by lazy {
        ScrollToBottomHelper(binding.conversationRecyclerView, 150, 120L)
    }

    companion object {
        fun create(): AiConversationDialog {
            return AiConversationDialog()
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.layout_dialog_ai_conversation
    }

    fun isFullScreenLayout(): Boolean {
        return true
    }

    override fun getGestureDismissData(): GestureDismissData = GestureDismissData(
        enabled = true,
        gestureRootViewResId = R.id.gestureRootView,
        scrollableViewIdRes = listOf(R.id.conversationRecyclerView)
    )

    override fun initViews() {
    }

    /**
     * Built on first display and reused for later displays.
     */
    private var balloon: Balloon? = null
    /**
     * Ensures the loading hint is added once per Loading run; every other state resets it so the
     * next run adds it again.
     */
    private var ragHintShown = false
    /**
     * Local copy of the use case's paging flag, refreshed on every load and read by
     * autoLoadMoreIfNeeded to stop further requests.
     */
    private var hasMorePages = true

    /**
     * Reads the last replayed value instead of collecting; when nothing has been emitted yet the
     * replay cache is empty and Completed is assumed.
     */
    private fun getCurrentConversationState(): RagProgress {
        return readerViewModel.getRagProgressFlow().replayCache.lastOrNull() ?: RagProgress.Completed
    }

    /**
     * Trimmed, so input made only of spaces counts as empty both for sending and for the send
     * button's enabled state.
     */
    private fun getInputText(): String {
        return binding.etSendMsg.text.toString().trim()
    }

    private fun hideSoftInput() {
        ReaderLogger.debug(logTag, "hideSoftInput")
        KeyboardUtils.hideSoftInput(binding.etSendMsg)
    }

    /**
     * Blurs whatever the activity's decor view draws behind the dialog, using a radius of 15 and
     * the decor's own background as the clear drawable.
     */
    private fun applyBlurBackground() {
        val activityDecorView = requireActivity().window.decorView as ViewGroup
        binding.blurView.setupWith(activityDecorView)
            .setBlurRadius(15f)
            .setFrameClearDrawable(activityDecorView.background)
    }

    override fun initWindow() {
        // The window is told not to resize for the keyboard; onKeyboardHeightChanged instead moves
        // the input bar and pads the list by the reported height.
        dialog?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING)
        keyboardWatcher = KeyboardHeightProvider(requireActivity()).apply {
            addListener(object : KeyboardHeightProvider.KeyboardHeightListener {
                override fun onKeyboardHeightChanged(imeVisible: Boolean, imeHeight: Int) {
                    this@AiConversationDialog.onKeyboardHeightChanged(imeVisible, imeHeight)
                }
            })
        }
        // Views, including the adapter, must exist before setupObservers starts pushing state into
        // them.
        setupViews()
        // The same check also forces every RAG progress value to Completed in the observer, so the
        // button and its hints stay inert when it is hidden.
        val isRagEnabled = readerViewModel.hasCustomReaderStyle()
        binding.ragLayout.visibility = if (isRagEnabled) View.VISIBLE else View.GONE
        readerViewModel.getAiConversationUseCase().setRagSupported(isRagEnabled)
        setupObservers()
        updateQuoteLayoutAndText()
        initConversationData()
        loadHistoryConversations()
    }

    override fun onViewCreated(view: View) {
        super.onViewCreated(view)
        // Read before setupRecyclerView runs from initWindow, which passes it to the space
        // decoration.
        itemSpacing = resources.getDimensionPixelSize(CoreR.dimen.dp_30)
        binding = AiConversationDialogBinding.bind(view)
    }

    /**
     * Hides the quote strip whenever the selection has no highlight text, including after a send
     * clears quoteSource.
     */
    private fun updateQuoteLayoutAndText() {
        val quoteValue = getQuoteText()
        ReaderLogger.debug(logTag, "updateQuoteLayoutAndText: quoteValue=$quoteValue")
        if (quoteValue.isNullOrEmpty()) {
            binding.quoteLayout.visibility = View.GONE
        } else {
            binding.quoteLayout.visibility = View.VISIBLE
            binding.quoteTv.text = quoteValue
        }
    }

    private fun getQuoteText() = quoteSource?.selectionData?.getText()?.highlight

    /**
     * Captures the question before clearing the field, because setText("") empties the input that
     * getInputText reads.
     */
    private fun sendMessage() {
        if (getInputText().isEmpty()) {
            ReaderLogger.error(logTag, "sendMessage: inputQuestionText is empty")
            return
        }
        Reader.emitAnalytics(ClickEvent("Reader_Click_SubmitAIQA"))
        // The RAG state comes from the replay cache, so a question sent before any progress
        // emission is sent as Completed.
        readerViewModel.getAiConversationUseCase().onSendClick(
            md5 = readerViewModel.getRagUseCase().md5,
            ragSwitchUiState = getCurrentConversationState(),
            question = getInputText(),
            selectedText = getQuoteText()
        )
        lastSentQuestion = getInputText()
        quoteSource = null
        updateQuoteLayoutAndText()
        // Clearing the text fires the TextWatcher, which disables the send button again.
        binding.etSendMsg.setText("")
        // Clear saved input text when question is sent
        readerViewModel.getAiConversationUseCase().clearSavedInput()
    }

    private fun setupViews() {
        SystemBarsUtils.applyBottomPadding(binding.inputBarLayout)
        applyBlurBackground()
        binding.draggableDownArrowLayout.throttleClick {
            dismiss()
        }
        // Starts disabled; the TextWatcher below enables it only while the trimmed input is
        // non-empty.
        binding.ivSend.isEnabled = false
        binding.etSendMsg.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                binding.ivSend.isEnabled = getInputText().isNotEmpty()
            }
        })
        binding.ivSend.throttleClick {
            sendMessage()
        }
        binding.ivStop.throttleClick {
            Reader.emitAnalytics(ClickEvent("Reader_Click_StopAIQA"))
            AnalyticsUtil.trackClick(
                "rdify_ainvest_askAI_aiChatArea_stopAiBtn",
                mutableMapOf<String, Any>("content" to (lastSentQuestion ?: ""))
            )
            readerViewModel.getAiConversationUseCase().onStopClick()
        }
        // Only in Completed or Idle does a tap remove the failure hint with id -3L and start the
        // label shimmer; triggerRag is called in every state, and updateRagButton stops the
        // shimmer on the next emission.
        binding.ragLayout.throttleClick {
            val currentState = getCurrentConversationState()
            when (currentState) {
                RagProgress.Completed, RagProgress.Idle -> {
                    readerViewModel.getAiConversationUseCase().removeRagHintMessage(-3L)
                    binding.tvDeepRead.startShimmer()
                }

                else -> {}
            }
            readerViewModel.triggerRag()
        }
        // Renders the current state once immediately, since the observers only start collecting
        // once the view reaches RESUMED.
        binding.setUiState(readerViewModel.getAiConversationUseCase().uiState.value)
        setupRecyclerView()
        binding.listContentContainer.setExcludeViews(listOf(binding.cardSend, binding.ragLayout))
    }

    /**
     * Forwards each state to the use case, then manages hint messages by fixed ids: -2L is the
     * loading hint and -3L the failure hint, so they can be removed later by id. Loading adds -2L
     * once per run, Cancelled removes -2L and offers the balloon, and Idle adds -3L and removes
     * -2L.
     */
    private fun handleRagState(it: RagProgress) {
        readerViewModel.getAiConversationUseCase().updateRagState(it)
        when (it) {
            is RagProgress.Loading -> {
                if (!ragHintShown) {
                    ragHintShown = true
                    // 添加固定的 hint 消息
                    readerViewModel.getAiConversationUseCase().addRagHintMessage(
                        ConversationItemUiState(
                            id = -2L,
                            content = MessageContent(text = StringUtils.getString(ResR.string.str_ai_deep_reading_hint)),
                            type = ReaderConversation.MessageType.RAG_ACTIVATING,
                            createdAt = System.currentTimeMillis()
                        )
                    )
                }
            }

            is RagProgress.Completed -> {
                ragHintShown = false
            }

            is RagProgress.Cancelled -> {
                ragHintShown = false
                readerViewModel.getAiConversationUseCase().removeRagHintMessage(-2L)
                // Launched because showRagOpenSuccessBalloon is suspend; the view lifecycle scope
                // cancels it if the view is destroyed first.
                viewLifecycleOwner.lifecycleScope.launch {
                    showRagOpenSuccessBalloon()
                }
            }

            is RagProgress.Idle -> {
                // Every Idle emission adds the failure hint with id -3L; a later tap on the button
                // in Idle or Completed removes it.
                ragHintShown = false

                // 处理启动失败情况
                readerViewModel.getAiConversationUseCase().addRagHintMessage(
                    ConversationItemUiState(
                        id = -3L,
                        content = MessageContent(text = StringUtils.getString(ResR.string.str_start_ai_deep_read_failed)),
                        type = ReaderConversation.MessageType.RAG_ERROR,
                        createdAt = System.currentTimeMillis()
                    )
                )
                // 清除启动中的 hint 消息
                readerViewModel.getAiConversationUseCase().removeRagHintMessage(-2L)
            }
        }
    }

    /**
     * Shown at most once across sessions: the preference flag is checked first and saved as soon
     * as the display is posted, not when it appears. Returns early when the dialog is no longer
     * attached to a context.
     */
    private suspend fun showRagOpenSuccessBalloon() {
        ReaderLogger.debug(logTag, "showRagOpenSuccessBalloon")
        if (ReaderPreference.getRagOpenSuccessBalloonShown()) return
        val context = context ?: return
        binding.ragLayout.post {
            // Builds the balloon on first use and caches it in the field for later calls.
            val ragHintBalloon = balloon ?: buildRagBalloon(context).also { balloon = it }
            ragHintBalloon.showAlignTop(binding.ragLayout)
        }
        ReaderPreference.saveRagOpenSuccessBalloonShown(true)
    }

    /**
     * Rotates the icon endlessly: each 800 ms full turn starts the next from its end action. A
     * cancelled ViewPropertyAnimator does not run its end action, which is how stopRagAnimation
     * breaks the loop.
     */
    private fun animateRagIcon() {
        binding.ivDeepRead.animate()
            .rotationBy(360f)
            .setDuration(800)
            .setInterpolator(LinearInterpolator())
            .withEndAction { animateRagIcon() }
            .start()
    }

    private fun stopRagAnimation() {
        binding.ivDeepRead.animate().cancel()
        // Resets the rotation so the icon is upright whatever angle the cancelled turn had
        // reached.
        binding.ivDeepRead.rotation = 0f
    }

    /**
     * Builds the tooltip with an arrow centred on the anchor, dismissed on click or outside touch,
     * and tied to this dialog's lifecycle.
     */
    private fun buildRagBalloon(context: Context): Balloon {
        return Balloon.Builder(context)
            .setFocusable(false)
            .setArrowSizeResource(CoreR.dimen.dp_15)
            .setArrowOrientation(ArrowOrientation.TOP)
            .setArrowPositionRules(ArrowPositionRules.ALIGN_ANCHOR)
            .setArrowPosition(0.5f)
            .setCornerRadius(15f)
            .setTextSizeResource(CoreR.dimen.sp_15)
            .setTextColorResource(CoreR.color.core_color_white)
            .setTextResource(ResR.string.str_rag_first_open_success_hint)
            .setBackgroundColorResource(CoreR.color.core_color_black_80)
            .setPaddingResource(CoreR.dimen.dp_14)
            .setMarginRightResource(CoreR.dimen.dp_35)
            .setTextGravity(Gravity.START)
            .setBalloonAnimation(BalloonAnimation.NONE)
            .setDismissWhenClicked(true)
            .setDismissWhenTouchOutside(true)
            .setLifecycleOwner(this)
            .build()
    }

    /**
     * Created in initWindow and paused or resumed together with the dialog.
     */
    private var keyboardWatcher: KeyboardHeightProvider? = null

    /** RAG (deep reading) is offered only where the book's own styling is readable. */
    private fun initConversationData() {
        readerViewModel.getAiConversationUseCase().setRagSupported(readerViewModel.hasCustomReaderStyle())
    }

    private fun loadHistoryConversations() {
        // Runs in the view lifecycle scope, so the request is cancelled if the view is destroyed
        // before it finishes.
        viewLifecycleOwner.lifecycleScope.launch {
            readerViewModel.getAiConversationUseCase().loadHistoryConversations()
        }
    }

    /**
     * Re-reads the paging flag before loading, sets scrollAfterLoad so the next list update keeps
     * the position, and measures the adapter size before and after the load; e.g. 20 items before
     * and 40 after give newItemsCount 20.
     */
    private fun loadMoreConversations() {
        if (loadingMore) return

        hasMorePages = readerViewModel.getAiConversationUseCase().getHasMorePages()
        if (!hasMorePages) {
            ReaderLogger.debug(logTag, "No more pages to load")
            return
        }

        scrollAfterLoad = true

        val currentItemCount = adapterLazy.getDataCount()

        loadingMore = true

        viewLifecycleOwner.lifecycleScope.launch {
            try {
                readerViewModel.getAiConversationUseCase().loadMoreConversations()
                hasMorePages = readerViewModel.getAiConversationUseCase().getHasMorePages()
                newItemsCount = adapterLazy.getDataCount() - currentItemCount
                ReaderLogger.debug(
                    logTag,
                    "Load more completed, hasMorePages: $hasMorePages, newItemsCount: $newItemsCount"
                )
            } catch (e: Exception) {
                ReaderLogger.error(logTag, "Failed to load more conversations", e)
            } finally {
                // The flags are cleared even when the load fails, so scrolling can retry and a later
                // update does not restore a stale position.
                loadingMore = false
                scrollAfterLoad = false
            }
        }
    }

    /**
     * Because the window does not resize, the input bar is lifted by the keyboard height and the
     * list and empty view get the same bottom padding; e.g. imeHeight 800 moves the bar up 800 px
     * and pads both views by 800. Opening the keyboard also jumps to the bottom without animation.
     */
    private fun onKeyboardHeightChanged(imeVisible: Boolean, imeHeight: Int) {
        ReaderLogger.debug(logTag, "onKeyboardHeightChanged: imeVisible=$imeVisible, imeHeight=$imeHeight")

        // When detached there is no context, so only the background change is skipped and the
        // layout updates below still run.
        context?.let {
            if (imeVisible) {
                binding.cardSend.background =
                    ContextCompat.getDrawable(it, R.drawable.stroke_ai_conversation_send_layout)
            } else {
                binding.cardSend.background =
                    ContextCompat.getDrawable(it, R.drawable.stroke_send_msg_unfocus)
            }
        }

        binding.inputBarLayout.translationY = -imeHeight.toFloat()

        binding.emptyView.updatePadding(
            bottom = imeHeight
        )
        binding.conversationRecyclerView.updatePadding(
            bottom = imeHeight,
        )
        if (imeVisible) {
            scrollToBottom(false)
        }
    }

    /**
     * Smooth scrolls are requested through the helper, while non-smooth ones jump at once.
     */
    private fun scrollToBottom(needSmooth: Boolean) {
        ReaderLogger.debug(tag, "recycleViewScrollToBottom: smooth =$needSmooth")
        if (needSmooth) {
            scrollHelperLazy.requestScroll()
        } else {
            scrollHelperLazy.scrollToBottom()
        }
    }

    /**
     * Pins the window to the bottom with a bottom-sheet animation; the dialog can be cancelled by
     * back or outside touch.
     */
    override fun setupSizeAndGravity() {
        isCancelable = true
        dialog?.let { safeDialog ->
            safeDialog.window?.let { win ->
                win.setGravity(Gravity.BOTTOM)
                win.setWindowAnimations(CoreR.style.BottomSheetDialogAnimation)
            }
        }
    }

    override fun dismiss() {
        ReaderLogger.debug(logTag, "dismiss")
        // Hides the keyboard while the input view still exists, before the dialog is torn down.
        hideSoftInput()
        super.dismiss()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // setStyle takes effect only if called before the dialog is created, hence onCreate.
        setStyle(STYLE_NORMAL, CoreR.style.FullScreenDialog)
    }

    override fun onDestroyView() {
        ReaderLogger.debug(logTag, "onDestroyView")
        // Stops the rotation loop so it does not keep restarting on a view that is being
        // destroyed.
        stopRagAnimation()
        hideSoftInput()
        super.onDestroyView()
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
    }

    override fun onPause() {
        super.onPause()
        ReaderLogger.debug(logTag, "onPause")
        keyboardWatcher?.onPause()

        // Save current input text when page state changes
        val currentInputText = binding.etSendMsg.text.toString()
        readerViewModel.getAiConversationUseCase().saveInputText(currentInputText)
        ReaderLogger.debug(logTag, "Saved input text on pause: $currentInputText")
    }

    override fun onResume() {
        super.onResume()
        keyboardWatcher?.onResume()

        // Restores the draft saved in onPause or earlier; the cursor goes to the end so typing
        // continues after it.
        val savedInputText = readerViewModel.getAiConversationUseCase().getSavedInputText()
        if (savedInputText.isNotEmpty()) {
            binding.etSendMsg.setText(savedInputText)
            // Move cursor to the end of the text
            binding.etSendMsg.setSelection(savedInputText.length)
        }

        binding.etSendMsg.requestFocus()
        // The keyboard is opened 300 ms later rather than at once, after focus has been requested.
        binding.etSendMsg.postDelayed({
            ReaderLogger.debug(logTag, "open keyboard")
            KeyboardUtils.showSoftInput(binding.etSendMsg)
        }, 300)
    }

    /**
     * Applied on every start: the window fills the screen, draws behind a transparent status bar,
     * has no dim and a transparent background, and again does not resize for the keyboard.
     */
    override fun onStart() {
        super.onStart()
        dialog?.let { safeDialog ->
            safeDialog.window?.let { win ->
                WindowCompat.setDecorFitsSystemWindows(win, true)
                win.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING)
                win.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
                win.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
                win.statusBarColor = Color.TRANSPARENT
                win.decorView.systemUiVisibility =
                    (View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
                win.attributes?.dimAmount = 0f
                win.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            }
        }
    }

    /**
     * Completed and Idle look identical; Loading spins the icon and formats the progress into the
     * label; Cancelled uses the open colours and icon and marks the card selected. The shimmer is
     * always stopped first, and the label becomes the accessibility state description.
     */
    private fun updateRagButton(state: RagProgress) {
        val ctx = context ?: return
        binding.tvDeepRead.stopShimmer()
        when (state) {
            is RagProgress.Completed,
            is RagProgress.Idle -> {
                stopRagAnimation()
                binding.ragLayout.setCardBackgroundColor(ContextCompat.getColor(ctx, R.color.reader_rag_btn_bg))
                binding.ragLayout.strokeColor = ContextCompat.getColor(ctx, R.color.reader_rag_btn_stroke_color)
                binding.tvDeepRead.text = ctx.getString(ResR.string.str_deep_read)
                binding.tvDeepRead.setTextColor(ContextCompat.getColor(ctx, R.color.reader_rag_btn_text_color))
                binding.ivDeepRead.setImageResource(R.drawable.ic_deep_read_close)
            }

            is RagProgress.Loading -> {
                animateRagIcon()
                binding.ragLayout.setCardBackgroundColor(ContextCompat.getColor(ctx, R.color.reader_rag_btn_bg))
                binding.ragLayout.strokeColor = ContextCompat.getColor(ctx, R.color.reader_rag_btn_stroke_color)
                binding.tvDeepRead.text = ctx.getString(ResR.string.str_ai_deep_reading, state.progress)
                binding.tvDeepRead.setTextColor(ContextCompat.getColor(ctx, R.color.reader_rag_btn_text_color))
                binding.ivDeepRead.setImageResource(R.drawable.ic_deep_read_close)
            }

            is RagProgress.Cancelled -> {
                stopRagAnimation()
                binding.ragLayout.setCardBackgroundColor(ContextCompat.getColor(ctx, R.color.reader_rag_btn_open_bg))
                binding.ragLayout.strokeColor = ContextCompat.getColor(ctx, R.color.reader_rag_btn_open_stroke_color)
                binding.tvDeepRead.text = ctx.getString(ResR.string.str_deep_read)
                binding.tvDeepRead.setTextColor(ContextCompat.getColor(ctx, R.color.reader_rag_btn_open_text_color))
                binding.ivDeepRead.setImageResource(R.drawable.ic_deep_read_open)
            }
        }
        binding.ragLayout.isSelected = state is RagProgress.Cancelled
        ViewCompat.setStateDescription(binding.ragLayout, binding.tvDeepRead.text)
    }

    /**
     * Posted so it runs after the new data has been applied to the list; the saved index is
     * shifted by the inserted count and the saved top offset reused. E.g. item 2 at top -40 px
     * with 20 older items prepended scrolls to item 23's slot, index 22, at -40 px. newItemsCount
     * is reset afterwards.
     */
    private fun restoreScrollPosition() {
        if (savedScrollPosition != -1) {
            binding.conversationRecyclerView.post {
                val adjustedPosition = savedScrollPosition + newItemsCount
                binding.conversationRecyclerView.layoutManager?.let { lm ->
                    if (lm is androidx.recyclerview.widget.LinearLayoutManager) {
                        lm.scrollToPositionWithOffset(adjustedPosition, savedScrollOffset)
                    }
                }
                ReaderLogger.debug(
                    logTag,
                    "Restored scroll position: original=$savedScrollPosition, adjusted=$adjustedPosition, offset=$savedScrollOffset, newItemsCount=$newItemsCount"
                )
                newItemsCount = 0
            }
        }
    }

    private fun saveScrollPosition() {
        // Records nothing when no item is visible or its view cannot be found, leaving the
        // previous saved values in place.
        val layoutManager = binding.conversationRecyclerView.layoutManager as? LinearLayoutManager ?: return
        val firstVisiblePosition = layoutManager.findFirstVisibleItemPosition()
        if (firstVisiblePosition != RecyclerView.NO_POSITION) {
            val firstView = layoutManager.findViewByPosition(firstVisiblePosition)
            if (firstView != null) {
                savedScrollPosition = firstVisiblePosition
                savedScrollOffset = firstView.top
                ReaderLogger.debug(
                    logTag,
                    "Saved scroll position: position=$savedScrollPosition, offset=$savedScrollOffset"
                )
            }
        }
    }

    private fun setupRecyclerView() {
        with(binding.conversationRecyclerView) {
            // No item animator, so data replacements apply without animated moves.
            itemAnimator = null
            // 添加分隔线装饰
            setLinearLayoutManagerWithScrollControl().addColorDivider(
                color = context.resources.getColor(CoreR.color.core_color_transparent),
                orientation = LinearLayoutManager.VERTICAL,
                margin = this@AiConversationDialog.resources.getDimensionPixelSize(CoreR.dimen.dp_17)
            ).addSpaceDecoration(itemSpacing)
            adapter = adapterLazy
            addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                    super.onScrollStateChanged(recyclerView, newState)
                    when (newState) {
                        RecyclerView.SCROLL_STATE_DRAGGING -> {
                            userScrolling = true
                            ReaderLogger.debug(
                                logTag,
                                "onScrollStateChanged: user start scrolling"
                            )
                        }

                        RecyclerView.SCROLL_STATE_IDLE -> {
                            if (userScrolling) {
                                // Evaluated only when a user drag settles: being unable to scroll
                                // further down means the user stopped at the bottom.
                                val canScrollVertically = recyclerView.canScrollVertically(1)
                                userScrollToBottom = !canScrollVertically
                                userScrolling = false
                                ReaderLogger.debug(
                                    logTag,
                                    "onScrollStateChanged: user end scrolling, isUserScrollToBottom=$userScrollToBottom"
                                )
                            }
                        }
                    }
                }

                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)
                    // Every scroll step checks whether the top of the list has been reached.
                    autoLoadMoreIfNeeded(recyclerView)
                }
            })
        }
    }

    /**
     * Requests the next page once the first visible position is 1 or less; e.g. position 1 at the
     * top triggers a load, position 2 does not.
     */
    private fun autoLoadMoreIfNeeded(recyclerView: androidx.recyclerview.widget.RecyclerView) {
        if (loadingMore || !hasMorePages) return
        val layoutManager =
            recyclerView.layoutManager as? androidx.recyclerview.widget.LinearLayoutManager
                ?: return
        val firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition()
        ReaderLogger.debug(logTag, "firstVisibleItemPosition: $firstVisibleItemPosition")
        if (firstVisibleItemPosition <= 1) {
            loadMoreConversations()
        }
    }

    private fun setupObservers() {
        viewLifecycleOwner.lifecycleScope.launch {
            // All three collectors run only while the view is RESUMED and are restarted on each
            // resume.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.RESUMED) {
                readerViewModel.getAiConversationUseCase().uiState.onEach { uiState ->
                    ReaderLogger.debug(logTag, "conversationState change")
                    binding.setUiState(uiState)
                    // An empty state shows the empty view instead of the list.
                    if (uiState.isEmpty) {
                        binding.conversationRecyclerView.visibility = View.GONE
                        binding.emptyView.visibility = View.VISIBLE
                    } else {
                        binding.conversationRecyclerView.visibility = View.VISIBLE
                        binding.emptyView.visibility = View.GONE
                        // On the paging path the position is saved before the data swap and
                        // restored after it; otherwise the adapter receives the data directly.
                        if (scrollAfterLoad) {
                            saveScrollPosition()
                            adapterLazy.setData(uiState.conversations)
                            restoreScrollPosition()
                            scrollAfterLoad = false
                        } else {
                            adapterLazy.setData(uiState.conversations)
                        }
                    }
                }.launchIn(this)
                readerViewModel.getAiConversationUseCase().scrollTrigger.onEach {
                    if (shouldAutoScrollToBottom(it)) {
                        ReaderLogger.debug(logTag, "scrollToBottomTrigger: scroll to bottom")
                        scrollToBottom(it.smooth)
                    } else {
                        ReaderLogger.debug(logTag, "scrollToBottomTrigger: cancel scroll to bottom")
                    }
                }.launchIn(this)
                readerViewModel.getRagProgressFlow().onEach {
                    var progress = it
                    // Without custom reader style every emission is treated as Completed.
                    if (!readerViewModel.hasCustomReaderStyle()) {
                        progress = RagProgress.Completed
                    }
                    handleRagState(progress)
                    updateRagButton(progress)
                }.launchIn(this)
            }
        }
    }

    /**
     * A forced event also sets userScrollToBottom, so later non-forced events keep following the
     * bottom until a user drag ends elsewhere. The flag starts false, so non-forced events are
     * ignored until a forced one arrives or the user reaches the bottom.
     */
    private fun shouldAutoScrollToBottom(scrollToBottomEvent: ScrollToBottomEvent): Boolean {
        if (scrollToBottomEvent.forceScroll) {
            ReaderLogger.debug(logTag, "shouldAutoScrollToBottom: forceScroll is true")
            userScrollToBottom = true
            return true
        } else {
            ReaderLogger.debug(
                logTag,
                "shouldAutoScrollToBottom: isUserScrollToBottom=$userScrollToBottom"
            )
            return userScrollToBottom
        }
    }

    /**
     * Read by updateQuoteLayoutAndText from initWindow; setting it later does not refresh the
     * quote strip on its own.
     */
    fun setQuoteSource(data: SelectionOperateData) {
        quoteSource = data
    }
}
