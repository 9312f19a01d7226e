/*
 * Shows a bottom dialog listing other editions of the book on a detail page and closes it again,
 * driven by the view model's moreEditionLoading events. initObservers routes each event through
 * handleMoreEditionState, which opens the dialog for true and dismisses it for false. Show and
 * dismiss find the same dialog through the shared id "MoreEditionDialog". When the dialog view is
 * bound, its list is tied to the view model's searchResults, so rows follow whatever the view
 * model last published while that view lives, and each row is filled with a file size label and
 * file type labels.
 */
package com.solviria.app.page.book.detail

import app.binding.LayoutBindingAdapter
import android.view.Gravity
import android.view.View
import androidx.annotation.LayoutRes
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding
import app.search.ui.SearchBookItemUiState as CardViewModel
import com.solviria.app.R
import com.solviria.app.core.base.fragment.BaseVMFragment
import com.solviria.app.core.extensions.dpToPxInt
import com.solviria.app.core.extensions.throttleClick
import com.solviria.app.core.uicommon.dialog.vipdialog.source.VipDialog
import com.solviria.app.core.uicommon.dialog.vipdialog.source.VipDialogHelper
import com.synerel.list.util.addColorDivider
import com.synerel.list.util.setLinearLayoutManagerWithScrollControl
import com.synerel.list.util.setupHeaderFooterAdapter
import app.binding3.CardTextBinding
import app.binding3.DragDismissBinding as DialogBookDetailMoreEditionBinding
import app.binding3.LabelCardBindingBase
import app.binding3.ProgressBaseBinding
import app.gesture.GestureDismissData
import app.livedata.Event
import app.log.ReaderLogger
import ui.list.BaseViewHolder

/**
 * Subclasses supply the binding, the view model and the layout; the view model must be a
 * BaseBookDetailViewModel so the dialog can reach moreEditionLoading and searchResults.
 */
abstract class BaseBookDetailFragment<VB : ViewDataBinding, BM : BaseBookDetailViewModel<*>>(@LayoutRes layoutId: Int = 0) : BaseVMFragment<VB, BM>(layoutId) {

    companion object {
        /**
         * Runs from doOnInit and anchors the dialog window to the bottom with the bottom sheet
         * animation; if the dialog or its window is null the safe calls make this a no-op.
         */
        private fun setBottomDialogWindow(dialog: VipDialog) {
            dialog.dialog?.window?.apply {
                setGravity(Gravity.BOTTOM)
                setWindowAnimations(com.solviria.app.core.R.style.BottomSheetDialogAnimation)
            }
        }

        /**
         * Wires one freshly bound dialog view: the two close targets, the list layout and the live
         * list data.
         */
        private fun bindMoreEditionDialog(
            dialog: VipDialog,
            fragment: BaseBookDetailFragment<*, *>,
            binding: DialogBookDetailMoreEditionBinding
        ) {
            // The blank area and the down arrow both close the sheet through
            // hideMoreEditionDialog, the same path a false loading event takes.
            binding.blankView.throttleClick { onBlankViewClick(fragment, it) }
            binding.draggableDownArrowLayout.throttleClick { onDownArrowClick(fragment, it) }
            // Builds the list with a linear layout manager and a transparent divider of width 1,
            // then a header/footer adapter whose rows are set up by setupRecyclerAdapter.
            val adapter = binding.bookRecyclerView.context.let { context ->
                binding.bookRecyclerView.setLinearLayoutManagerWithScrollControl().addColorDivider(
                    color = context.resources.getColor(com.solviria.app.core.R.color.core_color_transparent),
                    lineWidth = 1,
                    margin = dialog.resources.getDimensionPixelSize(com.solviria.app.core.R.dimen.dp_0)
                ).setupHeaderFooterAdapter<CardViewModel> { setupRecyclerAdapter(dialog, this) }
            }
            // Observing with the dialog's view lifecycle owner ties updates to the dialog view,
            // and a reopened dialog gets the latest list on its new binding because LiveData
            // delivers its current value to a new observer.
            with(fragment.viewModel.searchResults) {
                observe(dialog.viewLifecycleOwner) { submitItems(adapter, it) }
            }
        }

        private fun onBlankViewClick(fragment: BaseBookDetailFragment<*, *>, v: View) {
            fragment.hideMoreEditionDialog()
        }

        private fun onDownArrowClick(fragment: BaseBookDetailFragment<*, *>, v: View) {
            fragment.hideMoreEditionDialog()
        }

        private fun setupRecyclerAdapter(dialog: VipDialog, bindingAdapter: LayoutBindingAdapter<CardViewModel>) {
            bindingAdapter.configure(R.layout.item_search_book_list, 54)
            // Every bound item is passed to bindBookItem with the row's view holder as receiver.
            bindingAdapter.setOnConvert { item: CardViewModel ->
                bindBookItem(dialog, this, item)
            }
        }

        /**
         * Rebuilds the label row of a possibly recycled view holder; it returns early if no
         * ProgressBaseBinding or container is available, and clears old labels first so none from
         * a previous item remain.
         */
        private fun bindBookItem(dialog: VipDialog, viewHolder: BaseViewHolder, item: CardViewModel) {
            val valueBinding = viewHolder.getBinding<ProgressBaseBinding>() ?: return
            val container = valueBinding.container ?: return
            container.setItemSpacing(viewHolder.getContext().dpToPxInt(6))
            container.clearItems()

            // The size label is added only when the item has one, and always before the type
            // labels, so an item with a size and two file types ends with three labels, size
            // first.
            item.fileSizeLabel?.let { newSizeFlag ->
                val sizeBinding = DataBindingUtil.inflate<LabelCardBindingBase>(
                    dialog.layoutInflater,
                    R.layout.view_book_file_size_label,
                    container,
                    false
                )
                sizeBinding.labelTv.text = newSizeFlag.resolve(viewHolder.getContext())
                container.addItem(sizeBinding.root)
            }

            // One label per file type in list order; an empty list adds none.
            for (fileFormat in item.fileTypeLabelList) {
                val fileFormatBinding = DataBindingUtil.inflate<CardTextBinding>(
                    dialog.layoutInflater,
                    R.layout.view_book_file_type_label,
                    container,
                    false
                )
                fileFormatBinding.textView.text = fileFormat.resolve(viewHolder.getContext())
                container.addItem(fileFormatBinding.root)
            }
        }

        /**
         * Hands the adapter a new mutable copy of the results rather than the list held by the
         * LiveData.
         */
        private fun submitItems(adapter: LayoutBindingAdapter<CardViewModel>, newItems: List<CardViewModel>) {
            adapter.setItems(newItems.toMutableList())
        }

        private fun logDismiss(fragment: BaseBookDetailFragment<*, *>) {
            ReaderLogger.debug(fragment.tag, "onDismiss")
        }

        /**
         * Acts only when getContentIfNotHandled yields content; true opens the dialog and false
         * closes it.
         */
        private fun handleMoreEditionState(
            fragment: BaseBookDetailFragment<*, *>,
            event: Event<Boolean>
        ) {
            event.getContentIfNotHandled()?.let { loading ->
                if (loading) showMoreEditionDialog(fragment)
                else fragment.hideMoreEditionDialog()
            }
        }

        /**
         * The gesture dismiss is rooted at gestureRootView with bookRecyclerView listed as the
         * scrollable view, and the fixed id must match the one hideMoreEditionDialog dismisses.
         */
        private fun showMoreEditionDialog(fragment: BaseBookDetailFragment<*, *>) {
            VipDialogHelper.showVipDialog(
                owner = fragment,
                dialogId = "MoreEditionDialog",
                config = {
                    setLayoutRes(R.layout.dialog_book_detail_more_edition)
                    setGestureDismissData(
                        GestureDismissData(
                            enabled = true,
                            gestureRootViewResId = R.id.gestureRootView,
                            scrollableViewIdRes = listOf(R.id.bookRecyclerView)
                        )
                    )
                    onBindView { binding: DialogBookDetailMoreEditionBinding ->
                        bindMoreEditionDialog(this, fragment, binding)
                    }
                    doOnInit { setBottomDialogWindow(this) }
                }
            ).doOnDismiss { logDismiss(fragment) }
        }
    }

    /**
     * Observing with viewLifecycleOwner drives the dialog only while the fragment's view exists.
     */
    override fun initObservers() {
        viewModel.moreEditionLoading.observe(viewLifecycleOwner) {
            handleMoreEditionState(this, it)
        }
    }

    /**
     * Reached from both close targets and from a false event.
     */
    private fun hideMoreEditionDialog() {
        ReaderLogger.debug(tag, "hideMoreEditionDialog")
        VipDialogHelper.dismissVipDialog(this, "MoreEditionDialog")
    }
}
