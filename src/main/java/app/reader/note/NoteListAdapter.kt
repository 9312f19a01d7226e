/*
 * Shows a reader's note list that mixes chapter headings, underlines and notes, choosing each
 * row's layout from its item type and filling it in bindData. Underline and note rows get a more
 * button that opens a copy/delete popup. They also get a card tap that opens the item, or in
 * selection mode reports it through onSelectionClick. The host sets selectionMode,
 * selectedPredicate and the callbacks, and the adapter reads them only when a row is bound, so a
 * change shows only on rows bound afterwards.
 */
package app.reader.note

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import androidx.core.view.isInvisible
import androidx.core.view.isVisible
import com.blankj.utilcode.util.ClipboardUtils
import com.blankj.utilcode.util.ToastUtils
import com.solviria.app.core.cbas.AnalyticsUtil
import com.solviria.app.core.extensions.throttleClick
import com.solviria.app.reader.R
import app.reader.databinding.BaseNoteCardBinding
import app.reader.databinding.ChapterTitleBinding
import app.reader.databinding.ImageTextItemBinding
import ui.list.BaseViewHolder
import ui.list.BindingListAdapter
import com.solviria.app.ui.list.ListItem

class NoteListAdapter : BindingListAdapter() {

    companion object {
    }

    /**
     * One popup row: its icon, its title color, its title, and the action that runs before the
     * popup closes.
     */
    private data class PopupMenuItem(
        val iconRes: Int,
        val colorRes: Int,
        val title: String,
        val onClick: () -> Unit
    )

    /**
     * Read only while binding; switching it changes only rows that are bound afterwards.
     */
    var selectionMode: Boolean = false
    /**
     * Chooses the checked or unchecked icon for a row while selectionMode is on.
     */
    var selectedPredicate: (BaseNoteItem) -> Boolean = { false }
    var onSelectionClick: (BaseNoteItem) -> Unit = {}
    /**
     * The default forwards to the row's own delete action; chapter rows match no branch, so
     * nothing happens for them.
     */
    var onDeleteClick: (BaseNoteItem) -> Unit = { item ->
        when (item) {
            is NoteUiState -> item.onClickDeleteAction.invoke()
            is UnderlineUiState -> item.onClickDeleteAction.invoke()
        }
    }

    /** Layout of each row class; a row's item type is its view type. */
    private val layoutByClass = hashMapOf<Class<*>, Int>()

    private inline fun <reified T : BaseNoteItem> itemViewTypeRegistrationHelper(layoutRes: Int) {
        layoutByClass[T::class.java] = layoutRes
    }

    /**
     * The view type is the row's item type (1 chapter, 2 underline, 3 note), which [bindData]
     * dispatches on; the type is mapped to its layout for onCreateViewHolder.
     */
    override fun getLayoutResId(position: Int): Int {
        // The cast fails for any list item that is not a BaseNoteItem.
        val item = getItems()[position] as BaseNoteItem
        // Fills the shared view-type-to-layout table on every lookup, keyed by the row's exact
        // runtime class; getValue throws for a class not registered in init.
        getViewTypeLayouts().put(item.itemType, layoutByClass.getValue(item.javaClass))
        return item.itemType
    }

    /**
     * layoutByClass is declared above this block, so it already exists when these registrations
     * run.
     */
    init {
        itemViewTypeRegistrationHelper<NoteChapterUiState>(R.layout.item_dialog_note_chapter)
        itemViewTypeRegistrationHelper<UnderlineUiState>(R.layout.item_dialog_underline_list)
        itemViewTypeRegistrationHelper<NoteUiState>(R.layout.item_dialog_note_list)
    }

    /**
     * Built fresh on each tap, so both actions act on this row's item. Copy puts the item's
     * Markdown on the clipboard, shows a toast and records an analytics click; delete hands the
     * item to onDeleteClick.
     */
    private fun showMoreMenu(anchor: View, item: BaseNoteItem) {
        val copyAction = PopupMenuItem(
            iconRes = R.drawable.ic_copy_note,
            colorRes = com.solviria.app.core.R.color.core_color_text_1,
            title = anchor.context.getString(com.solviria.app.resource.R.string.str_copy),
            onClick = {
                ClipboardUtils.copyText(item.toMarkdown())
                ToastUtils.showShort(com.solviria.app.resource.R.string.str_copied_suc)
                AnalyticsUtil.trackClick("rdify_ainvest_reader_notedetails_copyBtn")
            }
        )
        val deleteAction = PopupMenuItem(
            iconRes = R.drawable.ic_delete_note,
            colorRes = com.solviria.app.core.R.color.core_color_F53F3F,
            title = anchor.context.getString(com.solviria.app.resource.R.string.str_delete),
            onClick = {
                onDeleteClick(item)
            }
        )

        showPopupMenu(
            anchor = anchor,
            menuItems = listOf(copyAction, deleteAction)
        )
    }

    private fun showPopupMenu(
        anchor: View,
        menuItems: List<PopupMenuItem>
    ) {
        val context = anchor.context
        val popupView = LayoutInflater.from(context)
            .inflate(R.layout.popup_note_list_more_menu, null)
        val menuContainer = popupView.findViewById<LinearLayout>(R.id.menu_container)
        // A focusable popup sized to its content. The transparent background lets the layout's own
        // shape show, and the elevation gives it a shadow.
        val popupWindow = PopupWindow(
            popupView,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            true
        ).apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            isOutsideTouchable = true
            elevation = 10f
        }

        // Each row is inflated against menuContainer to get its layout params, then added by hand.
        menuItems.forEach { menuItem ->
            val itemView = LayoutInflater.from(context).inflate(
                R.layout.item_note_list_menu,
                menuContainer,
                false
            )
            itemView.findViewById<ImageView>(R.id.iconIv)
                .setImageResource(menuItem.iconRes)
            itemView.findViewById<TextView>(R.id.titleTv).apply {
                text = menuItem.title
                setTextColor(anchor.context.getColor(menuItem.colorRes))
            }
            // Runs the action first and then closes the popup.
            itemView.setOnClickListener {
                menuItem.onClick.invoke()
                popupWindow.dismiss()
            }
            menuContainer.addView(itemView)
        }

        // Measured by hand because the view has not been laid out yet; its measuredWidth feeds the
        // offset below.
        popupView.measure(
            View.MeasureSpec.UNSPECIFIED,
            View.MeasureSpec.UNSPECIFIED
        )
        val popupWidth = popupView.measuredWidth
        val location = IntArray(2)
        anchor.getLocationOnScreen(location)
        // The two location terms cancel, leaving anchor.width - popupWidth, which puts the popup's
        // right edge on the anchor's right edge. For example, a 48 px anchor and a 160 px popup
        // give an offset of -112.
        popupWindow.showAsDropDown(anchor, location[0] + anchor.width - popupWidth - location[0], 0)
    }

    private fun bindSelectionViews(
        item: BaseNoteItem,
        moreView: View,
        moreTouchView: View,
        selectionView: ImageView
    ) {
        // While selecting, the more icon hides but keeps its space, its touch area is removed, and
        // the check icon appears.
        moreView.isInvisible = selectionMode
        moreTouchView.isVisible = !selectionMode
        selectionView.isVisible = selectionMode
        if (selectionMode) {
            selectionView.setImageResource(
                if (selectedPredicate(item)) R.drawable.ic_checked
                else R.drawable.ic_not_check
            )
            // The check icon's tap is wired only here, while selection mode is on.
            selectionView.throttleClick {
                onSelectionClick(item)
            }
        }
    }

    override fun bindData(
        holder: BaseViewHolder,
        item: ListItem?,
        position: Int
    ) {
        // Dispatches on the view type from getLayoutResId, which equals the row's item type; the
        // cast in each branch depends on that pairing.
        when (holder.itemViewType) {
            2 -> {
                val underline = item as UnderlineUiState
                // When getBinding returns null, the row is left unbound.
                holder.getBinding<ImageTextItemBinding>()?.apply {
                    quoteTv.text = underline.quote
                    updateTimeTv.text = underline.updateTimeFormat
                    bindSelectionViews(
                        item = underline,
                        moreView = moreIv,
                        moreTouchView = moreTouchView,
                        selectionView = selectionIv
                    )
                    moreTouchView.throttleClick {
                        showMoreMenu(moreIv, underline)
                    }
                    // While selecting, a card tap reports the row; otherwise it opens the
                    // underline.
                    panelCardView.throttleClick {
                        if (selectionMode) {
                            onSelectionClick(underline)
                        } else {
                            underline.onClickItemAction.invoke()
                        }
                    }
                }
            }

            // Bound the same way as underlines, with the note text added.
            3 -> {
                val note = item as NoteUiState
                holder.getBinding<BaseNoteCardBinding>()?.apply {
                    noteTv.text = note.noteText
                    quoteTv.text = note.quote
                    updateTimeTv.text = note.updateTimeFormat
                    bindSelectionViews(
                        item = note,
                        moreView = moreIv,
                        moreTouchView = moreTouchView,
                        selectionView = selectionIv
                    )
                    moreTouchView.throttleClick {
                        showMoreMenu(moreIv, note)
                    }
                    panelCardView.throttleClick {
                        if (selectionMode) {
                            onSelectionClick(note)
                        } else {
                            note.onClickItemAction.invoke()
                        }
                    }
                }
            }

            // Chapter rows set only the title; they have no more button and no selection views.
            1 -> {
                val chapter = item as NoteChapterUiState
                holder.getBinding<ChapterTitleBinding>()?.apply {
                    chapterTv.text = chapter.chapter
                }
            }
        }
    }
}
