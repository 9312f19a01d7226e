package com.solviria.app.reader.widget

import android.os.Bundle
import android.view.Gravity
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import app.binding.LayoutBindingAdapter
import app.image.source.TextSpec
import app.reader.databinding.ShareDeleteDialogBinding
import app.share.ui.ShareBookUiState
import com.blankj.utilcode.util.ToastUtils
import com.solviria.app.core.extensions.throttleClick
import com.solviria.app.core.uicommon.dialog.vipdialog.source.BaseBindingDialog
import com.solviria.app.reader.BR
import com.solviria.app.reader.data.model.share.ShareBook
import com.solviria.app.reader.data.model.share.toShareBookUiState
import com.solviria.app.resource.R

/**
 * Confirms deleting the checked library books when some of them were shared. The shared books are
 * listed; with the skip box checked they are kept and only the other books are deleted.
 * (Written from MyLibraryFragment's calls, on the layout dialog_share_delete_confirm.)
 */
class DeleteConfirmDialog : BaseBindingDialog<ShareDeleteDialogBinding>() {

    companion object {
        private const val ARG_SHARE_BOOKS = "share_books"
        private const val ARG_NORMAL_BOOKS = "normal_books"

        fun newInstance(shareBooks: ArrayList<ShareBook>, normalBooks: ArrayList<ShareBook>): DeleteConfirmDialog {
            return DeleteConfirmDialog().apply {
                arguments = Bundle().apply {
                    putParcelableArrayList(ARG_SHARE_BOOKS, shareBooks)
                    putParcelableArrayList(ARG_NORMAL_BOOKS, normalBooks)
                }
            }
        }
    }

    private val shareBooks by lazy {
        requireArguments().getParcelableArrayList<ShareBook>(ARG_SHARE_BOOKS) ?: emptyList()
    }

    private val normalBooks by lazy {
        requireArguments().getParcelableArrayList<ShareBook>(ARG_NORMAL_BOOKS) ?: emptyList()
    }

    // Listeners and texts are not kept in arguments; the caller sets them again after recreation.
    private var confirmListener: ((deleteList: List<ShareBook>, containsShared: Boolean) -> Unit)? = null
    private var warningString: TextSpec? = null
    private var warningClickTipString: TextSpec? = null

    fun setOnConfirmListener(listener: (deleteList: List<ShareBook>, containsShared: Boolean) -> Unit) {
        confirmListener = listener
    }

    fun setOnDismissListener(listener: () -> Unit) = setDismissCallback(listener)

    fun setWarningString(text: TextSpec?) {
        warningString = text
    }

    fun setWarningClickTipString(text: TextSpec?) {
        warningClickTipString = text
    }

    override fun getLayoutId(): Int = com.solviria.app.reader.R.layout.dialog_share_delete_confirm

    override fun initWindow() {
        isCancelable = true
        dialog?.window?.apply {
            setGravity(Gravity.BOTTOM)
            setWindowAnimations(com.solviria.app.core.R.style.BottomSheetDialogAnimation)
        }
    }

    override fun initViews() {
        val context = requireContext()
        binding.tvTitle.text = context.getString(R.string.str_delete)
        // The caller's warning wins; otherwise the hint says whether all or only part are shared.
        binding.tvDesc.text = warningString?.resolve(context) ?: context.getString(
            if (normalBooks.isEmpty()) R.string.str_delete_all_share_files_hint else R.string.str_delete_part_share_files_hint
        )
        val adapter = LayoutBindingAdapter<ShareBookUiState>().apply {
            configure(com.solviria.app.reader.R.layout.item_share_book, BR.item)
        }
        binding.rvShareBooks.layoutManager = GridLayoutManager(context, 2)
        binding.rvShareBooks.adapter = adapter
        adapter.setItems(shareBooks.map { it.toShareBookUiState() }.toMutableList())
        // Keeping the shared books only makes sense when there are other books to delete.
        binding.llShareDeleteSkip.visibility = if (normalBooks.isEmpty()) View.GONE else View.VISIBLE
        binding.ivClickToShowTip.visibility = if (warningClickTipString == null) View.GONE else View.VISIBLE
        binding.ivClickToShowTip.throttleClick {
            warningClickTipString?.let { ToastUtils.showShort(it.resolve(context)) }
        }
        binding.btnCancel.throttleClick { dismiss() }
        binding.btnDelete.throttleClick { onDeleteClick() }
    }

    private fun onDeleteClick() {
        val keepShared = binding.cbSkip.isChecked && normalBooks.isNotEmpty()
        val deleteList = if (keepShared) normalBooks else normalBooks + shareBooks
        confirmListener?.invoke(deleteList, !keepShared && shareBooks.isNotEmpty())
        dismiss()
    }
}
