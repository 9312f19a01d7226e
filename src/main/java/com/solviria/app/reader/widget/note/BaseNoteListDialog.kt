/*
 * Base class for dialogs that show a note list. initViews is final and runs in a fixed order: it
 * calls super, then wires the RecyclerView to one shared adapter, then makes the back icon and the
 * cancel text dismiss the dialog. Subclasses supply the data by calling showNotes, which switches
 * between the list and the empty-state text. The class also supplies the blur view and the
 * drag-dismiss settings, plus a helper that orders highlights by their parsed CFI.
 */
package com.solviria.app.reader.widget.note

import androidx.core.view.isVisible
import androidx.recyclerview.widget.LinearLayoutManager
import com.solviria.app.core.extensions.throttleClick
import com.solviria.app.reader.R
import com.synerel.list.util.addColorDivider
import com.synerel.list.util.setLinearLayoutManagerWithScrollControl
import com.solviria.app.ui.list.ListItem
import app.reader.databinding.BackgroundDialogBinding
import eightbitlab.com.blurview.BlurView
import app.gesture.GestureDismissData
import app.reader.note.BaseNoteItem
import app.reader.note.NoteListAdapter
import org.readium.r2.shared.util.cfi.CFIUtil

/**
 * 笔记列表弹窗基类
 */
abstract class BaseNoteListDialog : BaseNoteDialog<BackgroundDialogBinding>(R.layout.dialog_note_list) {

    /**
     * Lazy, so a single adapter per dialog is shared by setupRecyclerView and showNotes.
     */
    private val adapter by lazy { NoteListAdapter() }

    /**
     * 设置 RecyclerView
     */
    private fun setupRecyclerView() {
        val context = binding.noteRecyclerView.context
        binding.noteRecyclerView.setLinearLayoutManagerWithScrollControl().addColorDivider(
            color = context.resources.getColor(com.solviria.app.core.R.color.core_color_transparent),
            orientation = LinearLayoutManager.VERTICAL,
            lineWidth = resources.getDimensionPixelSize(com.solviria.app.core.R.dimen.dp_0)
        ).adapter = adapter
    }

    /**
     * 显示笔记列表
     */
    protected fun showNotes(list: List<BaseNoteItem>) {
        // An empty list only changes which view is visible and leaves the adapter's old items in
        // place. They stay hidden until a non-empty list replaces them.
        if (list.isEmpty()) {
            binding.noNotesTv.isVisible = true
            binding.noteRecyclerView.isVisible = false
        } else {
            binding.noNotesTv.isVisible = false
            binding.noteRecyclerView.isVisible = true
            // The items are copied into a new mutable list typed for the adapter, so later changes
            // to the caller's list don't reach it.
            adapter.setItems(list.toMutableList<ListItem?>())
        }
    }

    /**
     * The drag-dismiss config takes the gesture root view and lists the RecyclerView as a child
     * view for gesture handling.
     */
    override fun getDragConfig(): GestureDismissData = GestureDismissData(
        true, R.id.gestureRootView, listOf(R.id.noteRecyclerView)
    )

    override fun getBlurView(): BlurView {
        return binding.blurView
    }

    final override fun initViews() {
        super.initViews()
        // 配置 RecyclerView
        setupRecyclerView()

        // 设置关闭按钮点击事件
        binding.backIv.throttleClick { dismiss() }
        binding.cancelTv.throttleClick { dismiss() }
    }

    /**
     * 按 CFI 信息排序划线列表
     */
    fun sortHighlights(highlightList: List<Pair<Any, CFIUtil.ParsedCfi?>>): List<Pair<Any, CFIUtil.ParsedCfi?>> {
        // Items sort by two keys from the CFI value: first the spine item, then the start of the
        // range within it. compareBy puts nulls first, so entries without CFI data lead the list.
        return highlightList.sortedWith(compareBy({ it.second?.packagePath?.spineCFIIndex }, { it.second?.partialRange?.start }))
    }
}
