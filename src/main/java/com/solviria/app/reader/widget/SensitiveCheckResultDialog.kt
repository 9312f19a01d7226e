/*
 * Bottom dialog showing the outcome of a sensitive-content check on a batch of books to be shared.
 * newInstance stores both lists in arguments, and lazy properties read them back, so they are
 * restored when the fragment is recreated. initViews sets a title and a coloured summary from the
 * two counts, fills a two-column grid with only the failed books, and hides Cancel when nothing
 * passed. The share button hands the passing books to the callback from setOnShareListener and
 * then dismisses. The callback lives in a plain field, so a recreated dialog has none until it is
 * set again.
 */
package com.solviria.app.reader.widget

import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.view.Gravity
import android.view.View
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import app.binding.LayoutBindingAdapter
import app.reader.databinding.SensitiveBooksBinding
import app.gesture.GestureDismissData
import app.share.ui.ShareBookUiState
import com.solviria.app.core.extensions.dpToPxInt
import com.solviria.app.core.extensions.throttleClick
import com.solviria.app.core.uicommon.dialog.vipdialog.source.BaseBindingDialog
import com.solviria.app.core.uicommon.widget.MaxHeightLayout
import com.solviria.app.reader.BR
import com.solviria.app.reader.data.model.share.ShareBook
import com.solviria.app.reader.data.model.share.toShareBookUiState
import com.solviria.app.resource.R
import com.synerel.list.util.addSpaceDecoration
import com.synerel.list.util.grid
import com.synerel.list.util.setLayoutManager

/**
 * 敏感内容检测结果对话框
 *
 * 显示批量分享时的敏感检测结果：
 * - 成功书籍：可以继续分享的书籍数量
 * - 失败书籍：因敏感内容无法分享的书籍列表
 *
 */
class SensitiveCheckResultDialog : BaseBindingDialog<SensitiveBooksBinding>() {

    companion object {
        /**
         * These keys are shared by newInstance and the lazy readers; changing only one side makes
         * the lists read back as empty.
         */
        private const val ARG_SUCCESS_BOOKS = "success_books"
        private const val ARG_FAILED_BOOKS = "failed_books"

        /**
         * 创建 Fragment 实例
         *
         * @param successBooks 可以继续分享的书籍列表
         * @param failedBooks 无法分享的书籍列表（包含敏感内容）
         * @return SensitiveCheckResultDialog 实例
         */
        fun newInstance(
            successBooks: ArrayList<ShareBook>,
            failedBooks: ArrayList<ShareBook>
        ): SensitiveCheckResultDialog {
            // The lists go into arguments rather than fields because the framework keeps arguments
            // across recreation.
            return SensitiveCheckResultDialog().apply {
                arguments = Bundle().apply {
                    putParcelableArrayList(ARG_SUCCESS_BOOKS, successBooks)
                    putParcelableArrayList(ARG_FAILED_BOOKS, failedBooks)
                }
            }
        }
    }

    /**
     * This is read on first access, after arguments are set; requireArguments throws if there are
     * none, and a missing key yields an empty list.
     */
    private val successBooks by lazy {
        requireArguments().getParcelableArrayList<ShareBook>(ARG_SUCCESS_BOOKS) ?: emptyList()
    }

    private val failedBooks by lazy {
        requireArguments().getParcelableArrayList<ShareBook>(ARG_FAILED_BOOKS) ?: emptyList()
    }

    /**
     * Assigned in setupRecyclerView; the span lookup reads its itemCount, so it must be set before
     * the grid lays out.
     */
    private lateinit var sensitiveBooksAdapter: LayoutBindingAdapter<ShareBookUiState>

    /**
     * Null means the share button only dismisses.
     */
    private var shareCallback: ((List<ShareBook>) -> Unit)? = null

    private var stateConfig = GestureDismissData()

    override fun getGestureDismissData(): GestureDismissData = stateConfig

    override fun getLayoutId(): Int {
        return com.solviria.app.reader.R.layout.dialog_share_sensitive_check
    }

    /**
     * Anchors the window to the bottom with the bottom-sheet animation; cancelable lets back press
     * close it.
     */
    override fun initWindow() {
        isCancelable = true
        dialog?.window?.apply {
            setGravity(Gravity.BOTTOM)
            setWindowAnimations(com.solviria.app.core.R.style.BottomSheetDialogAnimation)
        }
    }

    override fun initViews() {
        // 使用现有 TextView 标题和描述
        binding.tvTitle.text = buildShareStatusText() ?: ""
        binding.tvDesc.text = buildSummaryText() ?: ""

        // RecyclerView 仅显示失败的书
        setupRecyclerView()

        // 设置按钮点击
        if (successBooks.isEmpty()) {
            // With nothing shareable only one button remains, relabelled so it just closes;
            // onShareClick then skips the callback.
            binding.btnCancel.visibility = View.GONE
            binding.btnShare.text = context?.getString(R.string.str_got_it)
        }

        binding.btnCancel.throttleClick { onCancelClick() }
        binding.btnShare.throttleClick { onShareClick() }
    }

    private fun setupRecyclerView() {
        val context = requireContext()
        sensitiveBooksAdapter = LayoutBindingAdapter<ShareBookUiState>().apply { bindBookItem() }
        binding.rvSensitiveBooks
            .grid(2)
            .addSpaceDecoration(context.dpToPxInt(20))
            .adapter = sensitiveBooksAdapter
        // Only failed books are listed; successful ones appear solely as a count in the summary.
        sensitiveBooksAdapter.setItems(failedBooks.map { it.toShareBookUiState() }.toMutableList())
        // A single item spans both columns.
        val layoutManager = GridLayoutManager(context, 2)
        layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                // This checks the total count rather than the position, so every item gets the
                // same span size.
                return if (sensitiveBooksAdapter.itemCount == 1) 2 else 1
            }
        }
        binding.rvSensitiveBooks.setLayoutManager(layoutManager)
    }

    private fun LayoutBindingAdapter<ShareBookUiState>.bindBookItem() {
        configure(com.solviria.app.reader.R.layout.item_share_book, BR.item)
    }

    /**
     * Cases: 0 succeeded and 1 failed gives the single restricted message with no colour; 0 and 2
     * gives only the red failed-count line; 3 and 1 gives a green success line followed directly
     * by the red restricted line.
     */
    private fun buildSummaryText(): CharSequence? {
        val successCount = successBooks.size
        val failedCount = failedBooks.size

        if (successCount == 0 && failedCount == 1) {
            return context?.getString(R.string.str_file_restricted)
        } else {
            // Both segments share one builder; startIndex records where each segment begins, so an
            // offset found inside a segment becomes a builder offset.
            val builder = SpannableStringBuilder()
            context?.let {
                if (successCount > 0) {
                    val allStr = it.getString(R.string.str_file_processed_success_num, successCount)
                    val startIndex = builder.length
                    builder.append(allStr)
                    // The count is located by its first textual match in the formatted string;
                    // with "3 of 3 files", the span covers the first "3". If the digits are
                    // absent, indexOf returns -1 and no span is set.
                    val selectedStartIndex = allStr.indexOf(successCount.toString())
                    if (selectedStartIndex >= 0) builder.setSpan(
                        ForegroundColorSpan(
                            ContextCompat.getColor(
                                it,
                                com.solviria.app.core.R.color.core_color_12D079
                            )
                        ),
                        startIndex + selectedStartIndex,
                        startIndex + selectedStartIndex + successCount.toString().length,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                }

                // This segment is appended after any success text, so with a 12-character success
                // segment, a count of 2 found at index 0 is coloured from 12 to 14 (end
                // exclusive).
                val restrictedAll = it.getString(R.string.str_file_restricted_num, failedCount)
                val startIndex = builder.length
                builder.append(restrictedAll)
                val selectedStartIndex = restrictedAll.indexOf(failedCount.toString())
                if (selectedStartIndex >= 0) builder.setSpan(
                    ForegroundColorSpan(
                        ContextCompat.getColor(
                            it,
                            com.solviria.app.core.R.color.core_color_F53F3F
                        )
                    ),
                    startIndex + selectedStartIndex,
                    startIndex + selectedStartIndex + failedCount.toString().length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }

            // If context is null the builder is still returned, empty, and initViews shows blank
            // text.
            return builder
        }
    }

    /**
     * The title shows failure text when nothing can be shared and partial-share text otherwise; it
     * is null only without a context.
     */
    private fun buildShareStatusText(): String? {
        val successCount = successBooks.size
        return if (successCount == 0) {
            context?.getString(R.string.str_generate_share_failed)
        } else {
            context?.getString(R.string.str_some_shareable)
        }
    }

    /**
     * 设置分享回调
     *
     * @param callback 用户确认分享时的回调，传入可以分享的书籍列表
     */
    fun setOnShareListener(callback: ((List<ShareBook>) -> Unit)?) {
        // The callback must be set before the user taps share; passing null removes it.
        this.shareCallback = callback
    }

    /**
     * 取消按钮点击事件
     */
    private fun onCancelClick() {
        dismiss()
    }

    /**
     * 分享/确定按钮点击事件
     */
    private fun onShareClick() {
        // When every book failed this guard skips the callback, so the button acts only as a
        // close.
        if (successBooks.isNotEmpty()) {
            shareCallback?.invoke(successBooks)
        }
        // The dialog is dismissed in both cases, whether or not a callback ran.
        dismiss()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // 设置最大高度约束
        val fullScreenBookMinHeight = resources.getDimensionPixelSize(com.solviria.app.core.R.dimen.dp_600)
        view.findViewById<MaxHeightLayout>(com.solviria.app.reader.R.id.maxContainer).maxHeightPx =
            fullScreenBookMinHeight
    }
}
