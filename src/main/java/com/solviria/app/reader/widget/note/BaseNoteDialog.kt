/*
 * Builds full-screen note dialogs from a data-binding layout, adding a blurred backdrop,
 * drag-to-dismiss and tap-to-dismiss around the content a subclass supplies. The framework
 * callbacks run in a fixed order that subclasses cannot override: onCreate sets the style,
 * onCreateView inflates and binds, and onViewCreated runs initViews then initContent. The only
 * hooks subclasses get are initViews and the three abstract methods, which supply the blur view,
 * the drag settings and the content.
 */
package com.solviria.app.reader.widget.note

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import androidx.core.content.ContextCompat
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding
import androidx.fragment.app.DialogFragment
import com.solviria.app.core.R
import com.solviria.app.core.extensions.throttleClick
import com.solviria.app.core.uicommon.dialog.vipdialog.source.gesture.drag.DragToDismissLayout
import com.solviria.app.reader.utils.StatusBarUtil
import dragdismiss.DragToDismissHelper
import eightbitlab.com.blurview.BlurView
import app.gesture.GestureDismissData
import app.log.ReaderLogger

/**
 * 笔记对话框基类
 *
 * 统一处理各笔记对话框的模糊、下拉关闭和点击关闭逻辑。
 * 子类实现 initContent() 填充各自的业务内容。
 *
 * @param layoutId 布局资源 ID
 */
abstract class BaseNoteDialog<VB : ViewDataBinding>(
    @LayoutRes private val layoutId: Int = 0
) : DialogFragment() {

    /**
     * Assigned in onCreateView, so any access before that point throws
     * UninitializedPropertyAccessException.
     */
    protected lateinit var binding: VB

    /** 当前笔记对话框日志 TAG */
    protected val dialogTag: String by lazy { javaClass.simpleName }

    /**
     * 下拉关闭配置
     */
    abstract fun getDragConfig(): GestureDismissData

    /**
     * 模糊视图
     */
    abstract fun getBlurView(): BlurView

    /**
     * 填充业务内容
     */
    abstract fun initContent()

    /**
     * Final, so the full-screen style is always set before the dialog is created, which is when
     * DialogFragment reads it.
     */
    final override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, R.style.FullScreenDialog)
    }

    final override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // DataBindingUtil.bind returns null when the layout is not a data-binding layout, and the
        // !! then fails fast instead of leaving binding unset.
        binding = DataBindingUtil.bind(inflater.inflate(layoutId, container, false))!!
        binding.lifecycleOwner = viewLifecycleOwner
        return binding.root
    }

    override fun onStart() {
        super.onStart()
        // Runs on every start, giving the dialog window the reader note-list background color
        // through StatusBarUtil.
        dialog?.window?.let { window ->
            StatusBarUtil.applyStatusBarColor(
                window,
                ContextCompat.getColor(requireContext(), com.solviria.app.reader.R.color.reader_note_list_page_bg)
            )
        }
    }

    final override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // initViews runs before initContent, so drag, blur and dismiss handling are already in
        // place when the subclass fills its content.
        initViews()
        initContent()
    }

    open fun initViews() {
        setupDragDismiss(binding.root)
        setupBlurBackground()
        // Any tap that reaches the root view closes the dialog; children that handle their own
        // clicks do not trigger it.
        binding.root.throttleClick {
            dismiss()
        }
    }

    private fun setupBlurBackground() {
        val rootDecorView = requireActivity().window.decorView
        val windowBackground = (rootDecorView as ViewGroup).background
        // Blurs what the host activity's decor view draws, with the window background drawn as the
        // base of each frame.
        getBlurView().setupWith(rootDecorView)
            .setBlurRadius(10f)
            .setFrameClearDrawable(windowBackground)
    }

    private fun setupDragDismiss(rootView: View) {
        val dragConfig = getDragConfig()
        // Drag handling is wired only when the config enables it and the fragment is actually
        // showing as a dialog.
        if (dragConfig.enabled && dialog != null) {
            val dragLayout = rootView.findViewById<DragToDismissLayout>(dragConfig.gestureRootViewResId)
            // Views listed as scrollable are passed to the helper so it can tell their scrolling
            // apart from a dismiss drag.
            val scrollView = dragConfig.scrollableViewIdRes.map { id -> rootView.findViewById<View>(id) }
            val dragHelper = DragToDismissHelper(
                this,
                dragLayout,
                scrollView,
                250f,
                { msg: String -> ReaderLogger.debug(dialogTag, msg) }
            )
            dragLayout.setDragHelper(dragHelper)
        }
    }
}
