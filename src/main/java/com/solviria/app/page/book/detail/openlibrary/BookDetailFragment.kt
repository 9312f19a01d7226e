/*
 * Shows the details of one book, described by the Params read from the fragment arguments.
 * initListeners builds two lists: file-type labels that wrap in rows, and book info rows with
 * dividers. initObservers checks the params first. If they are missing it navigates back;
 * otherwise it subscribes to three view model streams and then asks the view model to load data.
 * Each detail state refreshes the add-to-bookshelf view and fills both lateinit adapters. This
 * means initListeners must have run before the first detail state arrives. Add-result events show
 * or dismiss a dialog keyed by its tag.
 */
package com.solviria.app.page.book.detail.openlibrary

import android.os.Bundle
import android.os.Parcelable
import android.util.TypedValue
import android.view.View
import androidx.fragment.app.DialogFragment
import app.binding.LayoutBindingAdapter
import app.binding3.BookDetailBinding
import app.binding3.ImageTextItemBinding
import app.image.source.TextSpec
import app.livedata.Event
import app.log.ReaderLogger
import app.navigation.FragmentDestination
import app.navigation.FragmentNavigator
import app.navigation.NavCommand
import app.ui.state3.AddResultPromptUiState
import app.ui.state3.BookInfoItemUiState
import app.ui.state3.BookPageUiState
import com.google.android.flexbox.FlexboxLayoutManager
import com.solviria.app.R
import com.solviria.app.core.extensions.throttleClick
import com.solviria.app.core.uicommon.dialog.vipdialog.source.VipDialog
import com.solviria.app.core.uicommon.dialog.vipdialog.source.VipDialogHelper
import com.solviria.app.data.repository.search.handler.search.strategy.SearchKey
import com.solviria.app.page.book.detail.BaseBookDetailFragment
import com.solviria.app.page.book.detail.BaseBookDetailParam
import com.solviria.app.page.book.detail.openlibrary.uistate.BookDetailUiState
import com.google.android.flexbox.FlexDirection
import com.synerel.list.util.addColorDivider
import com.synerel.list.util.setLinearLayoutManagerWithScrollControl
import com.synerel.list.util.setupHeaderFooterAdapter
import decoration.SpacingDecoration
import kotlinx.parcelize.Parcelize
import com.solviria.app.core.R as CoreR

class BookDetailFragment :
    BaseBookDetailFragment<BookDetailBinding, BookDetailViewModel>(R.layout.fragment_book_detail) {
    /**
     * Read once on first access; stays null for the fragment's life if there are no arguments or
     * no "params" entry.
     */
    private val params by lazy {
        paramsFromArguments()
    }

    override fun getBindingVariableId(): Int = 9

    /**
     * 获取Fragment的参数
     */
    private fun paramsFromArguments(): Params? {
        // Arguments are null when the fragment is created without a bundle; createFragmentRoute
        // always supplies one.
        val arguments = this.arguments ?: return null
        return arguments.getParcelable<Params>("params")
    }

    private lateinit var fileTypeLabelAdapter: LayoutBindingAdapter<TextSpec>
    /**
     * 初始化文件类型列表
     */
    private fun initFileTypeLabels() {
        val flexboxLayoutManager = FlexboxLayoutManager(activity)
        // A row flexbox lets labels of different widths sit side by side instead of one per line.
        flexboxLayoutManager.flexDirection = FlexDirection.ROW
        //设置水平间隔
        val horizontalSpacing = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            6f,
            resources.displayMetrics
        ).toInt()
        //设置垂直间隔
        val verticalSpacing = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            6f,
            resources.displayMetrics
        ).toInt()
        // setupHeaderFooterAdapter returns the adapter, which is kept so handleBookDetailState can
        // replace its items later.
        fileTypeLabelAdapter = viewBinding.fileTypeLabelRecyclerView.apply { layoutManager = flexboxLayoutManager }
            .apply { addItemDecoration(SpacingDecoration(horizontalSpacing, verticalSpacing)) }
            .setupHeaderFooterAdapter<TextSpec> {
                bindFileTypeLabel(this)
            }
    }

    private fun bindFileTypeLabel(adapter: LayoutBindingAdapter<TextSpec>) {
        adapter.configure(
            layoutId = R.layout.view_book_file_type_label_with_textresource,
            variableName = 71
        )
    }

    override fun initListeners() {
        initFileTypeLabels()
        initBookInfoRecycler()
    }

    override fun initObservers() {
        // The local copy lets the null check smart-cast the lazy value.
        val params = params
        // Returning before super.initObservers leaves no observers registered and skips loading.
        if (params == null) {
            ReaderLogger.debug("BookDetailFragment", "initVMData: params is null")
            activity?.also {
                FragmentNavigator.navigate(it, NavCommand.Back)
            }
            return
        }
        super.initObservers()
        viewModel.pageUiState.observe(viewLifecycleOwner) {
            updateLoadingVisibility(it)
        }

        // Null states are skipped, so the lists keep their last content.
        viewModel.bookDetailUiState.observe(viewLifecycleOwner) { if (it != null) handleBookDetailState(it) }
        // 观察并处理添加结果提示事件
        viewModel.addResultPrompt.observe(viewLifecycleOwner) { onAddResultPrompt(it) }

        // Loading starts only after all observers are attached, so the first results reach them.
        viewModel.loadPageData(params)
    }
    private fun onAddResultPrompt(addResultPromptUiStateEvent: Event<AddResultPromptUiState>) {
        // 获取未处理的添加结果提示状态
        val prompt = addResultPromptUiStateEvent.getContentIfNotHandled()
        if (prompt != null) {
            ReaderLogger.debug("BookDetailFragment", "observe addResultPromptUiStateEvent: prompt=$prompt")
            // The same dialogTag is used to show and to dismiss, so a hide prompt closes the
            // dialog opened by an earlier show prompt with that tag.
            if (prompt.show) {
                // 显示添加结果对话框
                VipDialogHelper.showVipDialog(
                    this@BookDetailFragment,
                    prompt.dialogTag
                ) {
                    showAddResultDialog(prompt, this)
                }
            } else {
                // 隐藏添加结果对话框
                VipDialogHelper.dismissVipDialog(this@BookDetailFragment, prompt.dialogTag)
            }
        }
    }

    /**
     * 显示添加书到书架的结果提示对话框
     *
     * @param prompt 添加结果提示状态
     * @param dialog 要显示的对话框
     */
    private fun showAddResultDialog(prompt: AddResultPromptUiState, dialog: VipDialog) {
        // Style and layout are set before onBindView so the bound layout is the prompt layout.
        dialog.setStyle(DialogFragment.STYLE_NO_FRAME, CoreR.style.IOSAlertDialog)
        dialog.setLayoutRes(R.layout.view_add_book_to_bookshelf_result_prompt)
        dialog.onBindView<ImageTextItemBinding> { binding ->
            bindAddResultPrompt(prompt, dialog, binding)
        }
    }

    /**
     * 绑定添加结果提示内容到视图
     *
     * @param prompt 添加结果提示状态
     * @param dialog 对话框实例
     * @param bind 对话框视图绑定
     */
    private fun bindAddResultPrompt(
        prompt: AddResultPromptUiState,
        dialog: VipDialog,
        bind: ImageTextItemBinding
    ) {
        bind.icon.setImageResource(prompt.iconResId)

        // The text is only set while the dialog is attached to an activity, because resolve needs
        // a context.
        prompt.promptText?.let { text ->
            dialog.activity?.also {
                bind.label.text = text.resolve(it)
            }
        }
    }

    private fun updateLoadingVisibility(bookPageUiState: BookPageUiState) {
        // The read button's visibility follows showMoreEditions, not any loading flag.
        viewBinding.readButton.visibility = if (bookPageUiState.showMoreEditions) View.VISIBLE else View.GONE
    }

    private fun handleBookDetailState(detailUiState: BookDetailUiState) {
        viewBinding.addToBookshelfView.setAddState(detailUiState.addState)
        // The click handler is re-registered for every state, so a click always acts on the latest
        // state.
        viewBinding.addToBookshelfView.throttleClick {
            onAddToBookshelfClick(detailUiState)
        }
        // Copies are passed so the adapters never hold the state's own lists.
        fileTypeLabelAdapter.setItems(detailUiState.fileTypeLabelList.toMutableList())
        bookInfoItemAdapter.setItems(detailUiState.bookInfoItemList.toMutableList())
    }

    private fun onAddToBookshelfClick(detailUiState: BookDetailUiState) {
        detailUiState.notifyListener()
    }


    private lateinit var bookInfoItemAdapter: LayoutBindingAdapter<BookInfoItemUiState>
    /**
     * 初始化书籍信息列表
     */
    private fun initBookInfoRecycler() {
        // getDimensionPixelSize rounds but keeps any non-zero size at one pixel or more, so 0.5dp
        // at density 1.0 becomes 1 px of margin.
        bookInfoItemAdapter = viewBinding.bookInfoItemRecyclerView.context.let { context->
            viewBinding.bookInfoItemRecyclerView.setLinearLayoutManagerWithScrollControl()
                .addColorDivider(
                    color = context.resources.getColor(CoreR.color.core_color_divider3),
                    lineWidth = 1,
                    hideLast = false,
                    margin = resources.getDimensionPixelSize(CoreR.dimen.dp_0_5)
                )
                .setupHeaderFooterAdapter<BookInfoItemUiState> {
                    bindBookInfoItem(this)
                }
        }
    }

    private fun bindBookInfoItem(adapter: LayoutBindingAdapter<BookInfoItemUiState>) {
        adapter.configure(
            layoutId = R.layout.item_book_detail_book_info,
            variableName = 12
        )
    }

    companion object {


        /**
         * The bundle key must match the one paramsFromArguments reads.
         */
        fun createFragmentRoute(params: Params): FragmentDestination {
            return FragmentDestination(
                BookDetailFragment::class,
                Bundle().apply {
                    putParcelable("params", params)
                }
            )
        }

    }

    /**
     * Parcelable so it can travel in both the activity extras and the fragment arguments;
     * nativeUUID and searchKey are passed on to the base class, and showMoreEditions defaults to
     * false.
     */
    @Parcelize
    data class Params(
        override val nativeUUID: String,
        override val searchKey: SearchKey,
        val s3Id: String,
        val bookSource: String,
        val showMoreEditions: Boolean = false
    ) : BaseBookDetailParam(nativeUUID, searchKey), Parcelable
}
